/*
 * Stand-in version adapter, not a real one: what the crosshair rests on. A ray from the player's
 * eyes finds the nearest entity within 3 blocks or ground block within 4.5 of the flat world (grass
 * on top at y 63, dirt below to 60, stone, bedrock at the lowest y). A block answers its name, id,
 * tool, break rate by hand (1 / hardness / 30, or / 100 where the block needs its tool), position
 * and the light on its top face, and has a blank icon; an entity answers its name and health. The
 * stand-in world holds no fluid, so the water flag changes nothing. The target is printed when it
 * changes.
 */
package standin.adapter;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.Canvas;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.TargetIcon;

final class CrosshairTargetPort extends Port implements CrosshairTargetAccess {
    private static final double ENTITY_REACH = 3, BLOCK_REACH = 4.5;
    private String shown;

    CrosshairTargetPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Target target(boolean water) {
        Target target = mc.player == null ? null : find(WorldView.look(mc.player));
        String now = target == null ? "none" : target instanceof Block block ? block.name + " at " + block.coordinates()
                : target.name();
        if (!Objects.equals(now, shown)) say("target " + now);
        shown = now;
        return target;
    }

    private Target find(double[] look) {
        double eyeX = mc.player.x, eyeY = mc.player.y + WorldView.EYE, eyeZ = mc.player.z, nearest = ENTITY_REACH;
        Target found = null;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            double dx = entity.x - eyeX, dy = entity.y + 0.9 - eyeY, dz = entity.z - eyeZ;
            double along = dx * look[0] + dy * look[1] + dz * look[2];
            double aside = Math.sqrt(Math.max(0, dx * dx + dy * dy + dz * dz - along * along));
            if (along > 0 && along <= nearest && aside < 0.6) {
                nearest = along;
                found = new Creature(entity);
            }
        }
        if (look[1] >= 0 || eyeY < DebugWorldPort.GROUND) return found;
        double along = (DebugWorldPort.GROUND - eyeY) / look[1];
        if (found != null || along > BLOCK_REACH) return found;
        return new Block((int) Math.floor(eyeX + look[0] * along), DebugWorldPort.GROUND - 1,
                (int) Math.floor(eyeZ + look[2] * along), mc.level.minY);
    }

    /** A block of the flat ground. */
    private final class Block implements BlockTarget, TargetIcon.Source {
        final int x, y, z;
        final String name, id, tool;
        final float hardness;
        final boolean needsTool;

        Block(int x, int y, int z, int minY) {
            this.x = x;
            this.y = y;
            this.z = z;
            if (y == DebugWorldPort.GROUND - 1) { name = "Grass Block"; id = "grass_block"; tool = "Shovel"; hardness = 0.6f; }
            else if (y >= DebugWorldPort.GROUND - 4) { name = "Dirt"; id = "dirt"; tool = "Shovel"; hardness = 0.5f; }
            else if (y > minY) { name = "Stone"; id = "stone"; tool = "Pickaxe"; hardness = 1.5f; }
            else { name = "Bedrock"; id = "bedrock"; tool = ""; hardness = -1; }
            needsTool = id.equals("stone");
        }

        @Override public String name() { return name; }
        @Override public String registryId() { return "minecraft:" + id; }
        @Override public String coordinates() { return x + ", " + y + ", " + z; }
        @Override public String harvestHint() { return tool; }
        @Override public float damagePerTick() { return hardness < 0 ? 0 : 1 / hardness / (needsTool ? 100 : 30); }
        @Override public int light() { return y + 1 >= DebugWorldPort.GROUND ? 15 : 0; }

        /** A blank placeholder: the block's item art is not drawn by the stand-in. */
        @Override
        public TargetIcon icon() {
            return (Canvas canvas, float left, float base) -> {
                float size = 16 * (float) mc.guiScale;
                canvas.rect(left, base - size, size, size, 0xFF8B8B8B);
            };
        }
    }

    /** An entity of the stand-in world. */
    private record Creature(ClientLevel.Entity entity) implements EntityTarget {
        @Override public String name() { return entity.name; }
        @Override public boolean hasHealth() { return true; }
        @Override public float health() { return entity.health; }
        @Override public float maxHealth() { return 20; }
    }
}
