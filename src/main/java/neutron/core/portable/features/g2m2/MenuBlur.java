/*
 * Blurs the world behind open screens. Each frame it decides from the screen's kind, or for the
 * click GUI from "Blur ClickGUI", whether the open screen is blurred, fades the blur in with
 * MenuBlurFade and hands the faded strength to the post effects; 0 leaves the world sharp. Nothing
 * is blurred while the HUD editor is open, so the HUD is judged against the real world.
 */
package neutron.core.portable.features.g2m2;

import java.util.function.BooleanSupplier;

import neutron.core.render.MenuBlurFade;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;

/** World blur behind menus. */
final class MenuBlur extends PostModules.LiveEffect {
    private final BooleanSupplier editing;
    private final MenuBlurFade fade = new MenuBlurFade();

    MenuBlur(VersionAdapter adapter, BooleanSupplier editing) {
        super(adapter, "Menu Blur");
        this.editing = editing;
        define("Blur ClickGUI", true);
        define("Inventory", true);
        define("Chat", false);
        define("Pause Menu", true);
        define("Containers", true);
        define("Other Screens", true);
        define("Strength", 8);
        define("Fade Time (ms)", 200);
    }

    @Override public void run() {
        Object screen = inputs.screen();
        float opacity = fade.opacity(blurred(screen) ? screen : null, System.nanoTime(),
                (long) number("Fade Time (ms)", 0.0, 1000.0, 50.0));
        effects.blurWorld(opacity * number("Strength", 1.0, 20.0, 1.0));
    }

    private boolean blurred(Object screen) {
        if (screen == null || editing.getAsBoolean()) return false;
        if (adapter.screens().isCurrent(ScreenKind.CLICK_GUI)) return flag("Blur ClickGUI");
        switch (inputs.kind(screen)) {
        case INVENTORY: return flag("Inventory");
        case CHAT: return flag("Chat");
        case PAUSE: return flag("Pause Menu");
        case CONTAINER: return flag("Containers");
        default: return flag("Other Screens");
        }
    }

    @Override void clear() {
        fade.reset();
        effects.blurWorld(0f);
    }
}
