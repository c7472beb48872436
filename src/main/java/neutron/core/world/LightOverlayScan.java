/*
 * Finds the surfaces around a position where a hostile mob could spawn: an air block, within the
 * radius, standing on a floor a mob can spawn on. Each one becomes a Marker classed by its light:
 * block light above maxBlockLight makes it BRIGHT (kept only when asked for), else skylight above
 * 7 makes it SKY_LIT (spawnable once the sky darkens), else it is DARK. Chunks that are not loaded
 * are skipped.
 */
package neutron.core.world;

import java.util.ArrayList;
import java.util.List;

/** Spawnable dark-surface scan for the light overlay. */
public final class LightOverlayScan {
    /** Looks up a loaded chunk by chunk coordinates; null when it is not loaded. */
    public interface Chunks {
        Chunk chunk(int chunkX, int chunkZ);
    }

    /** Block queries on one chunk, in world coordinates. */
    public interface Chunk {
        /** The highest y worth scanning. */
        int highestSurface();

        boolean isAir(int x, int y, int z);

        /** Whether a mob can spawn standing in the air block at x, y, z. */
        boolean canSpawn(int x, int y, int z);

        int blockLight(int x, int y, int z);

        int skyLight(int x, int y, int z);
    }

    public enum Kind { DARK, SKY_LIT, BRIGHT }

    /** One marked surface: the air block a mob would stand in, its kind and its block light. */
    public static final class Marker {
        public final int x, y, z;
        public final Kind kind;
        public final int light;

        Marker(int x, int y, int z, Kind kind, int light) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.light = light;
        }

        /** Whether the marker's surface centre lies within the squared distance of a point. */
        public boolean within(double px, double py, double pz, double radiusSquared) {
            double dx = x + 0.5 - px, dy = y - py, dz = z + 0.5 - pz;
            return dx * dx + dy * dy + dz * dz <= radiusSquared;
        }
    }

    private LightOverlayScan() {}

    /**
     * Scans the sphere of radius blocks around x, y, z from minY up to each chunk's highest
     * surface. maxBlockLight is the highest block light at which mobs still spawn.
     */
    public static List<Marker> scan(Chunks chunks, double x, double y, double z, int radius,
            boolean bright, int minY, int maxBlockLight) {
        List<Marker> markers = new ArrayList<>();
        int centreX = (int) Math.floor(x), centreY = (int) Math.floor(y), centreZ = (int) Math.floor(z);
        double limit = (double) radius * radius;
        for (int chunkX = (centreX - radius) >> 4; chunkX <= (centreX + radius) >> 4; chunkX++) {
            for (int chunkZ = (centreZ - radius) >> 4; chunkZ <= (centreZ + radius) >> 4; chunkZ++) {
                Chunk chunk = chunks.chunk(chunkX, chunkZ);
                if (chunk == null) continue;
                int fromY = Math.max(minY, centreY - radius), toY = Math.min(chunk.highestSurface(), centreY + radius);
                int fromX = Math.max(chunkX << 4, centreX - radius), toX = Math.min((chunkX << 4) + 15, centreX + radius);
                int fromZ = Math.max(chunkZ << 4, centreZ - radius), toZ = Math.min((chunkZ << 4) + 15, centreZ + radius);
                for (int bx = fromX; bx <= toX; bx++) {
                    for (int bz = fromZ; bz <= toZ; bz++) {
                        for (int by = fromY; by <= toY; by++) {
                            Marker marker = surface(chunk, bx, by, bz, bright, maxBlockLight);
                            if (marker != null && marker.within(x, y, z, limit)) markers.add(marker);
                        }
                    }
                }
            }
        }
        return markers;
    }

    private static Marker surface(Chunk chunk, int x, int y, int z, boolean bright, int maxBlockLight) {
        if (!chunk.isAir(x, y, z) || !chunk.canSpawn(x, y, z)) return null;
        int block = chunk.blockLight(x, y, z);
        if (block > maxBlockLight) return bright ? new Marker(x, y, z, Kind.BRIGHT, block) : null;
        Kind kind = chunk.skyLight(x, y, z) > 7 ? Kind.SKY_LIT : Kind.DARK;
        return new Marker(x, y, z, kind, block);
    }
}
