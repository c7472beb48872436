/*
 * Dynamic Lights: each tick gathers the light sources the port offers (held torches, burning
 * entities and the like) into a DynamicLightSnapshot. When the set or the radius changed, the new
 * snapshot replaces the old one and the blocks around every source that appeared, moved or went
 * away are marked for rebuild. While enabled, the port samples block light through the current
 * snapshot; disable unbinds it and marks the last sources' areas once more. A world change drops
 * the snapshot without marking, as the new world's blocks are built afresh.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.DynamicLightAccess;

final class PortableDynamicLights extends RenderFeature {
    private final DynamicLightAccess port;
    /** Read by the render thread through the bound light sampler. */
    private volatile DynamicLightSnapshot snapshot = DynamicLightSnapshot.EMPTY;
    private Object world;
    private boolean fancy = true;
    private int radius = 10;

    PortableDynamicLights(DynamicLightAccess port) {
        super("Dynamic Lights", DynamicLightAccess.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        Object mode = values.computeIfAbsent("Mode", key -> "Fancy");
        // Fancy places sources to the quarter block; Fast snaps them to block centres, so they
        // move, and rebuild, less often.
        fancy = !"Fast".equals(mode);
        radius = (int) number(values, "Radius", 4, 15, 1, 10);
    }

    @Override
    public void tick() {
        Object current = port.world();
        if (current != world) {
            world = current;
            snapshot = DynamicLightSnapshot.EMPTY;
        }
        if (current == null) return;
        DynamicLightSnapshot.Builder builder = new DynamicLightSnapshot.Builder(fancy, port.minY(), port.maxY());
        port.collect((x, y, z, luminance) -> {
            builder.source(x, y, z, luminance);
            return !builder.full();
        });
        if (!builder.matches(snapshot, radius)) replace(builder.build(radius));
    }

    /** Swaps in next first, so the rebuilt blocks already sample it. */
    private void replace(DynamicLightSnapshot next) {
        DynamicLightSnapshot previous = snapshot;
        snapshot = next;
        try {
            previous.dirtyDifferences(next, port::dirty);
            next.dirtyDifferences(previous, port::dirty);
        } catch (ReflectiveOperationException impossible) {
            // port::dirty declares no checked exception.
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public void enable() {
        port.bind((x, y, z, packed) -> snapshot.light(x, y, z, packed));
    }

    @Override
    public void disable() {
        port.bind(null);
        if (world != null) replace(DynamicLightSnapshot.EMPTY);
        world = null;
    }
}
