/*
 * Stand-in version adapter, not a real one: NametagAccess over the stand-in game. While a policy is
 * installed, each nametag the game draws asks it whether the tag shows (vanilla, own tag, third
 * person, no passenger, F1), its background opacity, its scale, its shadow and the own tag's
 * colour. A tag whose look changes prints one line.
 */
package standin.adapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import neutron.spi.port.NametagAccess;
import standin.game.Hooks;
import standin.game.Nametag;

final class NametagPort extends Port implements NametagAccess, Hooks {
    private Policy policy;
    private final Map<Object, String> printed = new HashMap<>();

    NametagPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        listen(policy != null);
        this.policy = policy;
        printed.clear();
        say("policy " + (policy == null ? "removed" : "installed"));
    }

    @Override
    public void nametag(Nametag tag) {
        tag.visible = policy.visible(tag.visible, tag.own, mc.cameraDetached(), false, mc.hideGui);
        tag.background = policy.alpha(tag.background);
        tag.scale = policy.scale(tag.scale);
        tag.shadow = policy.shadow();
        if (tag.own && policy.replaceOwnColor()) tag.color = policy.ownColor(tag.color);
        String look = String.format(Locale.ROOT, "%s visible %s background %.2f scale %.2f shadow %s color %08X",
                tag.text, tag.visible, tag.background, tag.scale, tag.shadow, tag.color);
        if (!look.equals(printed.put(tag.entity, look))) say(look);
    }
}
