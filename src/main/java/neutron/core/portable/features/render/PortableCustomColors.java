/*
 * Custom Colors: reads the resource packs' mcpatcher sky and fog colour maps (CustomColorPack)
 * again whenever the colormap generation changes, and each tick hands the port the sky and fog
 * colour for the player's climate. The port's two arguments carry the sky colour first and the fog
 * colour second; -1 leaves the game's own colour. The Nether and the End take the packs' fixed fog
 * colours, other dimensions keep the game's. Disable restores both.
 */
package neutron.core.portable.features.render;

import java.util.Objects;

import neutron.spi.port.WorldColorAccess;

final class PortableCustomColors extends RenderFeature {
    private final WorldColorAccess port;
    private Object generation;
    private CustomColorPack pack;
    private int sky = -1, fog = -1;
    private boolean pushed;

    PortableCustomColors(WorldColorAccess port) {
        super("Custom Colors", WorldColorAccess.class);
        this.port = port;
    }

    @Override
    public void tick() {
        Object current = port.generation();
        if (pack == null || !Objects.equals(current, generation)) {
            generation = current;
            pack = new CustomColorPack(path -> port.open(current, path));
        }
        WorldColorAccess.Climate climate = port.climate();
        if (climate == null) return;
        switch (climate.dimension) {
            case OVERWORLD -> push(sample(pack.sky, climate), sample(pack.fog, climate));
            case NETHER -> push(-1, pack.netherFog);
            case END -> push(-1, pack.endFog);
            default -> push(-1, -1);
        }
    }

    private static int sample(CustomColorPack.Palette palette, WorldColorAccess.Climate climate) {
        return palette == null ? -1 : palette.sample(climate.temperature, climate.rainfall);
    }

    /** Sends only changes, and always the first pair after enable. */
    private void push(int skyColor, int fogColor) {
        if (pushed && skyColor == sky && fogColor == fog) return;
        sky = skyColor;
        fog = fogColor;
        pushed = true;
        port.colors(skyColor, fogColor);
    }

    @Override
    public void enable() {
        pushed = false;
        tick();
    }

    @Override
    public void disable() {
        pushed = false;
        port.colors(-1, -1);
    }
}
