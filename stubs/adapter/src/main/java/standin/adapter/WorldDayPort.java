/*
 * Stand-in version adapter, not a real one: WorldDayAccess over the stand-in game: the world's
 * day time over 24000, none off-world.
 */
package standin.adapter;

import java.util.OptionalLong;

import neutron.spi.port.WorldDayAccess;

final class WorldDayPort extends Port implements WorldDayAccess {
    WorldDayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public OptionalLong dayIndex() {
        return mc.level == null ? OptionalLong.empty() : OptionalLong.of(mc.level.dayTime / 24000);
    }

    @Override
    public String state() {
        return "day " + dayIndex();
    }
}
