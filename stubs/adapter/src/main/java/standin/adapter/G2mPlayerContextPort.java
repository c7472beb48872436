/*
 * Stand-in version adapter, not a real one: G2mPlayerContext over the stand-in game. The context is
 * the client's player object, a new one each time a world is joined; null outside a world.
 */
package standin.adapter;

import neutron.spi.port.G2mPlayerContext;

final class G2mPlayerContextPort extends Port implements G2mPlayerContext {

    G2mPlayerContextPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object current() {
        return mc.level == null ? null : mc.player;
    }
}
