/*
 * Stand-in version adapter, not a real one: the UiSubmission that paints the core's UiCanvas
 * commands into a BufferedImage with Java2D. Each command sets its clip in frame pixels and its
 * pose as the transform; textures are images whose region is multiplied by the tint per channel.
 */
package standin.adapter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.function.Consumer;

import neutron.core.render.UiSubmission;

final class Java2DSubmission implements UiSubmission {
    private final Graphics2D g;

    Java2DSubmission(BufferedImage target) {
        g = target.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    void dispose() {
        g.dispose();
    }

    private Graphics2D at(Pose pose, Clip clip) {
        g.setTransform(new AffineTransform());
        g.setClip(clip.left(), clip.top(), clip.right() - clip.left(), clip.bottom() - clip.top());
        g.transform(new AffineTransform(pose.xx(), pose.yx(), pose.xy(), pose.yy(), pose.dx(), pose.dy()));
        return g;
    }

    @Override
    public void fill(Pose pose, Clip clip, float x, float y, float w, float h, int argb) {
        at(pose, clip).setColor(new Color(argb, true));
        g.fill(new Rectangle2D.Float(x, y, w, h));
    }

    @Override
    public void blit(Pose pose, Clip clip, Object handle, int width, int height, int u, int v,
            int regionWidth, int regionHeight, float x, float y, float outputWidth, float outputHeight, int argb) {
        if (regionWidth <= 0 || regionHeight <= 0) return;
        BufferedImage region = ((BufferedImage) handle).getSubimage(u, v, regionWidth, regionHeight);
        if (argb != -1) {
            if (region.getType() != BufferedImage.TYPE_INT_ARGB) {
                BufferedImage copy = new BufferedImage(regionWidth, regionHeight, BufferedImage.TYPE_INT_ARGB);
                copy.createGraphics().drawImage(region, 0, 0, null);
                region = copy;
            }
            float[] scales = {(argb >>> 16 & 255) / 255f, (argb >>> 8 & 255) / 255f, (argb & 255) / 255f,
                    (argb >>> 24) / 255f};
            region = new RescaleOp(scales, new float[4], null).filter(region, null);
        }
        at(pose, clip).drawImage(region, new AffineTransform(outputWidth / regionWidth, 0, 0,
                outputHeight / regionHeight, x, y), null);
    }

    @Override
    public void nativeGui(Pose pose, Clip clip, float x, float y, Consumer<Object> draw) {
        at(pose, clip).translate(x, y);
        draw.accept(g);
    }
}
