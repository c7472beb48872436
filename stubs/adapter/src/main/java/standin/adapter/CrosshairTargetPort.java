/*
 * Stand-in version adapter, not a real one: what the crosshair rests on: the game's entity under the
 * crosshair (within 3 blocks), unless a block of the world's terrain comes first on the look from the
 * player's eyes, which reaches 4.5 blocks. A block answers its name (from its id), id, tool, break
 * rate by hand (1 / hardness / 30, or / 100 where the block needs its tool), position and the light
 * on its top face, and has a blank icon; an entity answers its name and health. The terrain holds no
 * fluid, so the water flag changes nothing. The target is printed when it changes.
 */
package standin.adapter;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.Canvas;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.TargetIcon;

final class CrosshairTargetPort extends Port implements CrosshairTargetAccess {
    private static final double EYE = 1.62, BLOCK_REACH = 4.5, STEP = 0.02;
    private String shown;

    CrosshairTargetPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Target target(boolean water) {
        Target target = mc.player == null ? null : find();
        String now = target == null ? "none" : target instanceof Block block ? block.name() + " at " + block.coordinates()
                : target.name();
        if (!Objects.equals(now, shown)) say("target " + now);
        shown = now;
        return target;
    }

    private Target find() {
        ClientLevel.Entity entity = mc.crosshairEntity();
        double yaw = Math.toRadians(mc.player.yaw), pitch = Math.toRadians(mc.player.pitch);
        double[] look = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double eyeX = mc.player.x, eyeY = mc.player.y + EYE, eyeZ = mc.player.z;
        double reach = entity == null ? BLOCK_REACH
                : Math.sqrt(Math.pow(entity.x - eyeX, 2) + Math.pow(entity.y + 0.9 - eyeY, 2) + Math.pow(entity.z - eyeZ, 2));
        for (double along = 0; along <= reach; along += STEP) {
            int x = (int) Math.floor(eyeX + look[0] * along), y = (int) Math.floor(eyeY + look[1] * along);
            int z = (int) Math.floor(eyeZ + look[2] * along);
            if (!mc.level.terrain.air(x, y, z)) return new Block(x, y, z, mc.level.terrain.block(x, y, z));
        }
        return entity == null ? null : new Creature(entity);
    }

    /** A block of the terrain. */
    private final class Block implements BlockTarget, TargetIcon.Source {
        final int x, y, z;
        final String id;

        Block(int x, int y, int z, String id) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.id = id;
        }

        @Override public String name() { return displayName(id); }

        @Override public String registryId() { return id; }
        @Override public String coordinates() { return x + ", " + y + ", " + z; }
        @Override public String harvestHint() { return id.endsWith("grass_block") || id.endsWith("dirt") ? "Shovel" : id.endsWith("stone") ? "Pickaxe" : ""; }
        @Override public float damagePerTick() { return 1 / hardness() / (id.endsWith("stone") ? 100 : 30); }

        private float hardness() {
            return id.endsWith("grass_block") ? 0.6f : id.endsWith("dirt") ? 0.5f : id.endsWith("stone") ? 1.5f : id.endsWith("glass") ? 0.3f : 1;
        }

        @Override
        public int light() {
            return Math.max(mc.level.terrain.skyLight(x, y + 1, z), mc.level.terrain.blockLight(x, y + 1, z));
        }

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
        @Override public float maxHealth() { return entity.maxHealth; }
    }
}
