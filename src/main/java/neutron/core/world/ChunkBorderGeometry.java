/*
 * Line segments for the chunk border overlay around the chunk the player stands in. grid covers
 * the four walls of the player's 16-block section, innerBorder the chunk's corner posts and its
 * section boundaries over the world's height, and outerCorners the corner posts of the
 * neighbouring chunks. Every point is given relative to the camera position passed in, so a
 * camera at 0, 0, 0 yields world coordinates.
 */
package neutron.core.world;

/** Chunk border segments for the player's chunk and its neighbours. */
public final class ChunkBorderGeometry {
    /** Receives one segment. */
    public interface LineSink {
        void line(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    private final double cameraX, cameraY, cameraZ;
    /** North-west corner of the player's chunk and the bottom of the player's section. */
    private final int chunkX, sectionY, chunkZ;
    private final int bottom, top;

    public ChunkBorderGeometry(double playerX, double playerY, double playerZ,
            double cameraX, double cameraY, double cameraZ, int minY, int height) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.chunkX = (int) Math.floor(playerX / 16.0) * 16;
        this.sectionY = (int) Math.floor(playerY / 16.0) * 16;
        this.chunkZ = (int) Math.floor(playerZ / 16.0) * 16;
        this.bottom = minY;
        this.top = minY + height;
    }

    /** Lines every spacing blocks across the four walls of the player's section. */
    public void grid(int spacing, LineSink sink) {
        int step = Math.max(1, spacing);
        for (int i = 0; i <= 16; i += step) {
            // Upright lines along the north/south walls and the west/east walls.
            segment(sink, chunkX + i, sectionY, chunkZ, chunkX + i, sectionY + 16, chunkZ);
            segment(sink, chunkX + i, sectionY, chunkZ + 16, chunkX + i, sectionY + 16, chunkZ + 16);
            segment(sink, chunkX, sectionY, chunkZ + i, chunkX, sectionY + 16, chunkZ + i);
            segment(sink, chunkX + 16, sectionY, chunkZ + i, chunkX + 16, sectionY + 16, chunkZ + i);
            ring(sink, sectionY + i);
        }
    }

    /** The chunk's four corner posts and a ring at every section boundary. */
    public void innerBorder(LineSink sink) {
        for (int dx = 0; dx <= 16; dx += 16) {
            for (int dz = 0; dz <= 16; dz += 16) {
                segment(sink, chunkX + dx, bottom, chunkZ + dz, chunkX + dx, top, chunkZ + dz);
            }
        }
        for (int y = Math.floorDiv(bottom, 16) * 16; y <= top; y += 16) {
            if (y >= bottom) ring(sink, y);
        }
    }

    /** Corner posts of the eight neighbouring chunks that are not the player chunk's own. */
    public void outerCorners(LineSink sink) {
        for (int dx = -16; dx <= 32; dx += 16) {
            for (int dz = -16; dz <= 32; dz += 16) {
                boolean inner = (dx == 0 || dx == 16) && (dz == 0 || dz == 16);
                if (!inner) segment(sink, chunkX + dx, bottom, chunkZ + dz, chunkX + dx, top, chunkZ + dz);
            }
        }
    }

    /** The chunk's outline at height y. */
    private void ring(LineSink sink, int y) {
        segment(sink, chunkX, y, chunkZ, chunkX + 16, y, chunkZ);
        segment(sink, chunkX + 16, y, chunkZ, chunkX + 16, y, chunkZ + 16);
        segment(sink, chunkX + 16, y, chunkZ + 16, chunkX, y, chunkZ + 16);
        segment(sink, chunkX, y, chunkZ + 16, chunkX, y, chunkZ);
    }

    private void segment(LineSink sink, double x1, double y1, double z1, double x2, double y2, double z2) {
        sink.line(x1 - cameraX, y1 - cameraY, z1 - cameraZ, x2 - cameraX, y2 - cameraY, z2 - cameraZ);
    }
}
