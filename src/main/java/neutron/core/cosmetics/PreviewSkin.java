/*
 * Holds a non-null skin image with its slim flag, where a null image throws NullPointerException.
 * Source supplies one skin, and its clear does nothing unless overridden.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.util.Objects;

public final class PreviewSkin {
    public final BufferedImage image;
    public final boolean slim;

    public PreviewSkin(BufferedImage image, boolean slim) {
        this.image = Objects.requireNonNull(image, "image");
        this.slim = slim;
    }

    public interface Source {
        PreviewSkin get();
        default void clear() {
        }
    }
}
