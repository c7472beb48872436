/*
 * Item Physics: dropped items lie flat once they have landed and tumble with their motion while
 * in the air. The pitch is installed on the item render port while enabled and removed on
 * disable.
 */
package neutron.core.portable.features.render;

import neutron.spi.port.ItemRenderAccess;

final class Physics extends RenderFeature implements ItemRenderAccess.Pitch {
    private final ItemRenderAccess.Physics port;

    Physics(ItemRenderAccess.Physics port) {
        super("Item Physics", ItemRenderAccess.Physics.class);
        this.port = port;
    }

    /** 90 degrees lays a landed item flat; in the air each unit of motion turns it a quarter. */
    @Override
    public float degrees(boolean landed, float motion) {
        return landed ? 90f : motion * 90f;
    }

    @Override public void enable() { port.setPitch(this); }
    @Override public void disable() { port.setPitch(null); }
}
