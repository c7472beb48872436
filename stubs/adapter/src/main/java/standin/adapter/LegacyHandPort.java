/*
 * Stand-in version adapter, not a real one: the first-person hand renderer's legacy switches, kept
 * and printed, and the ticks of its swing animation the core drives.
 */
package standin.adapter;

import neutron.spi.port.LegacyHandAccess;

final class LegacyHandPort extends Port implements LegacyHandAccess {
    private String hand = "modern";
    private long ticks;

    LegacyHandPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void configure(boolean mainWidth, boolean offsets, boolean offhandSwing, boolean animateSwings,
            boolean fpItems, boolean renderOnTop) {
        hand = "old width " + mainWidth + " old positions " + offsets + " offhand swing " + offhandSwing
                + " swing while using " + animateSwings + " old items " + fpItems + " hand on top " + renderOnTop;
        say(hand);
    }

    @Override
    public void tick() {
        ticks++;
    }
}
