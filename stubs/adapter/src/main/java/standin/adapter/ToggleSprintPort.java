/*
 * Stand-in version adapter, not a real one: the sprint binding. hold gives the binding its state for
 * this poll: pressed while the core holds it or the key is physically down; the player sprints
 * while it reads pressed. Printed when it changes.
 */
package standin.adapter;

import neutron.spi.port.ToggleSprintAccess;

final class ToggleSprintPort extends Port implements ToggleSprintAccess {
    private String shown = "off";

    ToggleSprintPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void hold(boolean phantom, boolean mirror) {
        String now = phantom ? "on (held)" : mirror ? "on (key down)" : "off";
        if (!now.equals(shown)) say("sprint " + now);
        shown = now;
        if (mc.player != null) mc.player.sprinting = phantom || mirror;
    }
}
