/*
 * Stand-in version adapter, not a real one: draws the cosmetic meshes the core emits plainly with
 * Java2D. Vertices come in quads (x y z u v nx ny nz colour textured, model pixels, -y up, -z the
 * front); each quad is placed on its body part, turned by the view yaw, projected straight onto
 * the screen and filled with one flat colour: the vertex colour, times the texture's texel at the
 * quad's centre when it is textured, times a light from its normal. Far quads are drawn first. It
 * also counts what it was given, for the ports' one-line reports.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.CustomCape;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.WardrobePreview;

final class MeshPainter implements CosmeticGeometry.VertexSink, WardrobePreview.Vertex {
    private static final BufferedImage MISSING = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Map<String, BufferedImage> TEXTURES = new ConcurrentHashMap<>();

    /** One placed quad: four corners in body space, its normal's z and its colour. */
    private record Quad(float[] x, float[] y, float[] z, float normalX, float normalZ, int rgb) {
    }

    private final List<Quad> quads = new ArrayList<>();
    private final float[] corner = new float[40];
    private int corners;
    private BufferedImage texture;
    private float cos = 1, sin, offsetX, offsetY, offsetZ;
    private TreeSet<String> colours;
    private int vertices;

    /**
     * The image of a texture key: cosmetics/KEY.png through the hosted assets (hosted keys) or the
     * bundled resources; null (white) for no key, or while a hosted image is still on its way.
     */
    static BufferedImage texture(String key) {
        if (key == null) return null;
        BufferedImage image = TEXTURES.get(key);
        if (image == null) {
            try (InputStream in = CosmeticAssets.open("/cosmetics/" + key + ".png")) {
                image = in == null ? null : ImageIO.read(in);
            } catch (CosmeticAssets.Pending notYet) {
                return null;
            } catch (IOException unreadable) {
                image = null;
            }
            TEXTURES.put(key, image = image == null ? MISSING : image);
        }
        return image == MISSING ? null : image;
    }

    /** The custom cape file a Source or the wardrobe names, read from <game dir>/neutron/cosmetics/capes once per name. */
    static final class CapeFile {
        private String name;
        BufferedImage image;

        /** Its frame count, 0 without a readable file. */
        int frames(File gameDirectory, String file) {
            if (file == null) return 0;
            if (!file.equals(name)) {
                name = file;
                try {
                    image = CustomCape.load(gameDirectory, file);
                } catch (IOException unreadable) {
                    image = null;
                }
            }
            return image == null ? 0 : CustomCape.frames(image);
        }
    }

    /** Body-space pivot of a model part: head and body at the neck, arms at the shoulders. */
    static float[] pivot(CosmeticGeometry.Part part) {
        return switch (part) {
            case HEAD, BODY -> new float[] {0, 0, 0};
            case RIGHT_ARM -> new float[] {-5, 2, 0};
            case LEFT_ARM -> new float[] {5, 2, 0};
        };
    }

    /** Starts a mesh placed at the part pivot plus offset, turned by yaw; returns this sink. */
    MeshPainter begin(float[] pivot, float x, float y, float z, float yaw, BufferedImage texture) {
        offsetX = pivot[0] + x;
        offsetY = pivot[1] + y;
        offsetZ = pivot[2] + z;
        cos = (float) Math.cos(Math.toRadians(yaw));
        sin = (float) Math.sin(Math.toRadians(yaw));
        this.texture = texture;
        colours = new TreeSet<>();
        vertices = 0;
        corners = 0;
        return this;
    }

    /** What the last mesh held: "vertices=N colours=rrggbb,…". */
    String counted() {
        return "vertices=" + vertices + " colours=" + String.join(",", colours);
    }

    @Override
    public void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz,
            int colour, boolean textured) {
        vertices++;
        colours.add(String.format("%06x", colour & 0xFFFFFF));
        float[] c = corner;
        int i = corners * 10;
        c[i] = offsetX + x * cos + z * sin;
        c[i + 1] = offsetY + y;
        c[i + 2] = offsetZ - x * sin + z * cos;
        c[i + 3] = u;
        c[i + 4] = v;
        c[i + 5] = nx * cos + nz * sin;
        c[i + 6] = -nx * sin + nz * cos;
        c[i + 7] = colour & 0xFFFFFF;
        c[i + 8] = textured ? 1 : 0;
        if (++corners < 4) return;
        corners = 0;
        int rgb = (int) c[7];
        if (c[8] != 0 && texture != null) {
            float cu = (c[3] + c[13] + c[23] + c[33]) / 4, cv = (c[4] + c[14] + c[24] + c[34]) / 4;
            int texel = texture.getRGB(Math.min(texture.getWidth() - 1, Math.max(0, (int) (cu * texture.getWidth()))),
                    Math.min(texture.getHeight() - 1, Math.max(0, (int) (cv * texture.getHeight()))));
            rgb = multiply(rgb, texel);
        }
        quads.add(new Quad(new float[] {c[0], c[10], c[20], c[30]}, new float[] {c[1], c[11], c[21], c[31]},
                new float[] {c[2], c[12], c[22], c[32]}, c[5], c[6], rgb));
    }

    private static int multiply(int a, int b) {
        int r = (a >> 16 & 255) * (b >> 16 & 255) / 255, g = (a >> 8 & 255) * (b >> 8 & 255) / 255;
        return r << 16 | g << 8 | (a & 255) * (b & 255) / 255;
    }

    /**
     * Fills every quad seen so far, turned by yaw about the body's vertical axis and scaled around
     * (x, y); centred moves the drawing's middle there instead of the neck.
     */
    void paint(Graphics2D g, float x, float y, float scale, float yaw, boolean centred) {
        float c = (float) Math.cos(Math.toRadians(yaw)), s = (float) Math.sin(Math.toRadians(yaw));
        List<float[]> placed = new ArrayList<>();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Quad quad : quads) {
            float[] p = new float[10];
            for (int i = 0; i < 4; i++) {
                p[i] = quad.x[i] * c + quad.z[i] * s;
                p[4 + i] = quad.y[i];
                p[8] += (-quad.x[i] * s + quad.z[i] * c) / 4;
                minX = Math.min(minX, p[i]);
                maxX = Math.max(maxX, p[i]);
                minY = Math.min(minY, p[4 + i]);
                maxY = Math.max(maxY, p[4 + i]);
            }
            float facing = Math.max(0, quad.normalX * s - quad.normalZ * c);
            float light = 0.55f + 0.45f * facing;
            Color colour = new Color(Math.round((quad.rgb >> 16 & 255) * light),
                    Math.round((quad.rgb >> 8 & 255) * light), Math.round((quad.rgb & 255) * light));
            p[9] = colour.getRGB();
            placed.add(p);
        }
        float dx = centred && !placed.isEmpty() ? -(minX + maxX) / 2 : 0;
        float dy = centred && !placed.isEmpty() ? -(minY + maxY) / 2 : 0;
        placed.sort(Comparator.comparingDouble((float[] p) -> p[8]).reversed());
        for (float[] p : placed) {
            Path2D.Float shape = new Path2D.Float();
            for (int i = 0; i < 4; i++) {
                float px = x + (p[i] + dx) * scale, py = y + (p[4 + i] + dy) * scale;
                if (i == 0) shape.moveTo(px, py);
                else shape.lineTo(px, py);
            }
            shape.closePath();
            g.setColor(new Color((int) p[9]));
            g.fill(shape);
        }
    }
}
