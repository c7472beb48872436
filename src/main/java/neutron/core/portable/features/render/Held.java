/*
 * Item Customizer: moves, scales and turns the item held in first person by its settings. The
 * transform reads the fields on every call, so configure takes effect on the next frame; it is
 * installed while enabled and removed on disable. Two-handed holds keep the game's own pose.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.ItemRenderAccess;

final class Held extends RenderFeature implements ItemRenderAccess.HeldTransform {
    private final ItemRenderAccess.Held port;
    private volatile float x, y, z, scale = 1, pitch, yaw, roll;

    Held(ItemRenderAccess.Held port) {
        super("Item Customizer", ItemRenderAccess.Held.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        x = number(values, "Offset X", -1, 1, 0.05, 0);
        y = number(values, "Offset Y", -1, 1, 0.05, 0);
        z = number(values, "Offset Z", -1, 1, 0.05, 0);
        scale = number(values, "Scale", 0.25, 2, 0.05, 1);
        pitch = number(values, "Rotation X", -180, 180, 5, 0);
        yaw = number(values, "Rotation Y", -180, 180, 5, 0);
        roll = number(values, "Rotation Z", -180, 180, 5, 0);
    }

    @Override
    public void offset(ItemRenderAccess.Pose pose) {
        pose.translate(x, y, z);
    }

    @Override
    public void model(ItemRenderAccess.Pose pose, boolean holdingTwoHands) {
        if (holdingTwoHands) return;
        pose.scale(scale);
        pose.rotateX(pitch);
        pose.rotateY(yaw);
        pose.rotateZ(roll);
    }

    @Override public void enable() { port.setTransform(this); }
    @Override public void disable() { port.setTransform(null); }
}
