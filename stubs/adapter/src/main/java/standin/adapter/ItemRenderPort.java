/*
 * Stand-in version adapter, not a real one: item rendering. Dropped items are the world's "item"
 * entities: each frame the installed pitch turns each of them by whether it has landed (a solid
 * block right under it) and how far it has moved since first seen, in blocks; a changed pitch
 * prints a line. A sprite width above 0 makes them flat sprites instead, which no pitch turns.
 * The held item's first-person pose is built each frame through the installed transform (offset,
 * then model, one-handed: the stand-in player has no offhand) and printed when it changes.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import neutron.spi.port.ItemRenderAccess;
import standin.game.Hooks;

final class ItemRenderPort extends Port implements ItemRenderAccess.Physics, ItemRenderAccess.Sprite,
        ItemRenderAccess.Held, Hooks {
    private ItemRenderAccess.Pitch pitch;
    private float spriteWidth;
    private ItemRenderAccess.HeldTransform transform;
    private final Map<String, double[]> appeared = new HashMap<>();
    private final Map<String, String> pitches = new HashMap<>();
    private String heldPose;

    ItemRenderPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public String name() {
        return "ItemRenderAccess";
    }

    @Override
    public void setPitch(ItemRenderAccess.Pitch pitch) {
        this.pitch = pitch;
        listen(pitch != null || transform != null);
        appeared.clear();
        pitches.clear();
        say(pitch == null ? "pitch removed" : "pitch installed");
    }

    @Override
    public void setWidth(float width) {
        spriteWidth = width;
        say(width > 0 ? "dropped items as sprites, width " + width : "dropped items as models");
    }

    @Override
    public void setTransform(ItemRenderAccess.HeldTransform transform) {
        this.transform = transform;
        listen(pitch != null || transform != null);
        say(transform == null ? "held transform removed" : "held transform installed");
    }

    @Override
    public String state() {
        return "pitch " + (pitch != null) + " spriteWidth " + spriteWidth + " transform " + (transform != null)
                + " items " + pitches.values() + " " + heldPose;
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (mc.level == null || mc.player == null) return;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (pitch == null || !entity.type.equals("item")) continue;
            double[] start = appeared.computeIfAbsent(entity.id, id -> new double[] {entity.x, entity.y, entity.z});
            boolean landed = mc.level.terrain.solid((int) Math.floor(entity.x), (int) Math.floor(entity.y - 0.05),
                    (int) Math.floor(entity.z));
            float motion = (float) Math.sqrt(Math.pow(entity.x - start[0], 2) + Math.pow(entity.y - start[1], 2)
                    + Math.pow(entity.z - start[2], 2));
            float degrees = spriteWidth > 0 ? 0 : pitch.degrees(landed, motion);
            String line = "item " + entity.id + (landed ? " landed" : " in the air") + " pitch " + degrees;
            if (!line.equals(pitches.put(entity.id, line))) say(line + " (moved " + motion + ")");
        }
        appeared.keySet().retainAll(mc.level.entities.keySet());
        pitches.keySet().retainAll(mc.level.entities.keySet());
        ItemStack held = mc.player.held();
        if (transform == null || held == null || mc.hideGui) {
            heldPose = null;
            return;
        }
        StringBuilder pose = new StringBuilder("held " + held.id + ":");
        ItemRenderAccess.Pose recorder = new ItemRenderAccess.Pose() {
            @Override
            public void translate(float x, float y, float z) {
                pose.append(" translate " + x + " " + y + " " + z);
            }

            @Override public void scale(float factor) { pose.append(" scale " + factor); }
            @Override public void rotateX(float degrees) { pose.append(" rotateX " + degrees); }
            @Override public void rotateY(float degrees) { pose.append(" rotateY " + degrees); }
            @Override public void rotateZ(float degrees) { pose.append(" rotateZ " + degrees); }
        };
        transform.offset(recorder);
        transform.model(recorder, false);
        if (!pose.toString().equals(heldPose)) say(pose.toString());
        heldPose = pose.toString();
    }
}
