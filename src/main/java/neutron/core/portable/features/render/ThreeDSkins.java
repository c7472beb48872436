/*
 * 3D Skins: turns the flat outer layers of a player skin (hat, jacket, sleeves, trousers) into
 * small voxels. Every solid texel of a layer becomes a block one texel square standing off its
 * body part's face by up to one texel, as deep as the host allows (maxSize, in model pixels).
 * Geometry is in the game's model-part space (pixels, y pointing down, front towards -z), each
 * voxel textured with its own texel. The source is installed while enabled.
 */
package neutron.core.portable.features.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.SkinLayers;

final class ThreeDSkins extends RenderFeature implements SkinLayers.Source {
    /** Alpha at or above which a texel counts under cutout rendering (the game's 0.1 cut). */
    private static final int CUTOUT_ALPHA = 26;

    private final SkinLayers port;

    ThreeDSkins(SkinLayers port) {
        super("3D Skins", SkinLayers.class);
        this.port = port;
    }

    @Override public void enable() { port.setSource(this); }
    @Override public void disable() { port.setSource(null); }

    /** Only players that show their outer layers, and only where the host leaves room for depth. */
    @Override
    public boolean accepts(boolean slim, boolean outerWear, double maxSize) {
        return outerWear && maxSize > 0;
    }

    /**
     * Builds the part's voxels, or null when the skin is unreadable or not square in steps of 64,
     * or the layer has no solid texel. cutout applies the game's alpha cut instead of counting
     * every texel that is not fully clear; template treats every texel as solid, for a mesh shared
     * by all skins whose texture alpha does the cutting.
     */
    @Override
    public SkinLayers.Geometry mesh(SkinLayers.Part part, byte[] png, boolean slim, boolean cutout,
            boolean template, double maxSize) {
        BufferedImage skin;
        try {
            skin = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
        if (skin == null || skin.getWidth() != skin.getHeight() || skin.getWidth() % 64 != 0 || maxSize <= 0) {
            return null;
        }
        Voxels voxels = new Voxels(skin, skin.getWidth() / 64, cutout, template, maxSize);
        int[] b = box(part, slim);
        voxels.box(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
        return voxels.size == 0 ? null : voxels;
    }

    /** Inner box origin and size, then the layer's texture origin, at 64x64 scale. */
    private static int[] box(SkinLayers.Part part, boolean slim) {
        return switch (part) {
            case HAT -> new int[] {-4, -8, -4, 8, 8, 8, 32, 0};
            case JACKET -> new int[] {-4, 0, -2, 8, 12, 4, 16, 32};
            case RIGHT_SLEEVE -> new int[] {slim ? -2 : -3, -2, -2, slim ? 3 : 4, 12, 4, 40, 32};
            case LEFT_SLEEVE -> new int[] {-1, -2, -2, slim ? 3 : 4, 12, 4, 48, 48};
            case RIGHT_PANTS -> new int[] {-2, 0, -2, 4, 12, 4, 0, 32};
            case LEFT_PANTS -> new int[] {-2, 0, -2, 4, 12, 4, 0, 48};
        };
    }

    /** Quads of four vertices, eight floats each: position, texel centre, normal. */
    private static final class Voxels implements SkinLayers.Geometry {
        private final BufferedImage skin;
        private final int scale;
        private final boolean cutout, template;
        private final float texel, depth;
        private float[] data = new float[1024];
        int size;

        Voxels(BufferedImage skin, int scale, boolean cutout, boolean template, double maxSize) {
            this.skin = skin;
            this.scale = scale;
            this.cutout = cutout;
            this.template = template;
            this.texel = 1f / scale;
            this.depth = (float) Math.min(texel, maxSize);
        }

        @Override
        public void emit(CosmeticGeometry.VertexSink sink) {
            for (int i = 0; i < size; i += 8) {
                sink.vertex(data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4],
                        data[i + 5], data[i + 6], data[i + 7], 0xFFFFFFFF, true);
            }
        }

        /**
         * The six faces of a box in the game's cube layout: which texture rectangle each face
         * uses, the corner its first texel starts at, and the directions its texel columns and
         * rows run in.
         */
        void box(int x, int y, int z, int w, int h, int d, int u, int v) {
            int x2 = x + w, y2 = y + h, z2 = z + d;
            face(u + d, v, w, d, x, y, z2, 1, 0, 0, 0, 0, -1, 0, -1, 0);
            face(u + d + w, v, w, d, x, y2, z2, 1, 0, 0, 0, 0, -1, 0, 1, 0);
            face(u, v + d, d, h, x, y, z2, 0, 0, -1, 0, 1, 0, -1, 0, 0);
            face(u + d, v + d, w, h, x, y, z, 1, 0, 0, 0, 1, 0, 0, 0, -1);
            face(u + d + w, v + d, d, h, x2, y, z, 0, 0, 1, 0, 1, 0, 1, 0, 0);
            face(u + d + w + d, v + d, w, h, x2, y, z2, -1, 0, 0, 0, 1, 0, 0, 0, 1);
        }

        private void face(int u, int v, int columns, int rows, float ox, float oy, float oz,
                float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz) {
            int cols = columns * scale, lines = rows * scale, left = u * scale, top = v * scale;
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < lines; j++) {
                    if (!solid(left, top, cols, lines, i, j)) continue;
                    float[] base = {ox + (ax * i + bx * j) * texel, oy + (ay * i + by * j) * texel,
                            oz + (az * i + bz * j) * texel};
                    float[] a = {ax * texel, ay * texel, az * texel};
                    float[] b = {bx * texel, by * texel, bz * texel};
                    float[] n = {nx * depth, ny * depth, nz * depth};
                    float tu = (left + i + 0.5f) / skin.getWidth(), tv = (top + j + 0.5f) / skin.getHeight();
                    // The outward face, then each side whose neighbour on the layer is clear.
                    quad(add(base, n), a, b, nx, ny, nz, tu, tv);
                    if (!solid(left, top, cols, lines, i - 1, j)) quad(base, b, n, -ax, -ay, -az, tu, tv);
                    if (!solid(left, top, cols, lines, i + 1, j)) quad(add(base, a), b, n, ax, ay, az, tu, tv);
                    if (!solid(left, top, cols, lines, i, j - 1)) quad(base, a, n, -bx, -by, -bz, tu, tv);
                    if (!solid(left, top, cols, lines, i, j + 1)) quad(add(base, b), a, n, bx, by, bz, tu, tv);
                }
            }
        }

        /** Texels outside the face's rectangle count as clear. */
        private boolean solid(int left, int top, int cols, int lines, int i, int j) {
            if (i < 0 || j < 0 || i >= cols || j >= lines) return false;
            if (template) return true;
            int alpha = skin.getRGB(left + i, top + j) >>> 24;
            return cutout ? alpha >= CUTOUT_ALPHA : alpha > 0;
        }

        private static float[] add(float[] p, float[] q) {
            return new float[] {p[0] + q[0], p[1] + q[1], p[2] + q[2]};
        }

        /** Corners p, p+e1, p+e1+e2, p+e2, wound so their turn points along the normal. */
        private void quad(float[] p, float[] e1, float[] e2, float nx, float ny, float nz, float u, float v) {
            float cx = e1[1] * e2[2] - e1[2] * e2[1], cy = e1[2] * e2[0] - e1[0] * e2[2], cz = e1[0] * e2[1] - e1[1] * e2[0];
            if (cx * nx + cy * ny + cz * nz < 0) {
                float[] swap = e1;
                e1 = e2;
                e2 = swap;
            }
            float[][] corners = {p, add(p, e1), add(add(p, e1), e2), add(p, e2)};
            if (size + 32 > data.length) data = Arrays.copyOf(data, data.length * 2);
            for (float[] c : corners) {
                data[size++] = c[0];
                data[size++] = c[1];
                data[size++] = c[2];
                data[size++] = u;
                data[size++] = v;
                data[size++] = nx;
                data[size++] = ny;
                data[size++] = nz;
            }
        }
    }
}
