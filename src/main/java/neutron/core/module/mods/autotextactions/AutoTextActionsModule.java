/*
 * Loads auto-reply rules from the game's data directory when the module is enabled. It then
 * answers each incoming chat component through the render access bridge. The shared AutoTextRules
 * instance keeps the loaded rules and a nanoTime clock between messages, and rules are read again
 * only in onEnable.
 */
package neutron.core.module.mods.autotextactions;

import java.io.File;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.config.autotext.AutoTextConfig;
import neutron.core.module.config.autotext.AutoTextRules;

public final class AutoTextActionsModule extends Module {
    private final RenderAccess.AutoTextActions access;
    private final AutoTextRules rules = new AutoTextRules(System::nanoTime);

    public AutoTextActionsModule(GameAccess game, RenderAccess.AutoTextActions access) {
        super(game, "Auto Text Actions",
                "Responds to incoming chat using rules in neutron/autotextactions.json in the game directory. Toggle the mod to reload changes.",
                Category.MISC);
        this.access = access;
    }

    @Override
    protected void onEnable() {
        File directory = access == null ? null : access.dataDirectory();
        // With no bridge or directory, loading is skipped and any rules loaded earlier stay in
        // place.
        if (directory == null) {
            return;
        }
        AutoTextConfig.load(directory.toPath(), rules);
    }

    public void onChat(Object component) {
        // canSend is checked before the component is turned into plain text, so nothing is
        // converted unless the rules allow sending.
        if (component != null && rules.canSend() && !game.isScreenOpen() && game.isInWorld()) {
            rules.respond(access.plainText(component), access::send);
        }
    }
}
