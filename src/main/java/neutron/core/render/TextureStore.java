/*
 * Owns a backend's texture lifetime: upload yields an opaque handle, identifier maps it for the
 * backend, and retire releases it.
 */
package neutron.core.render;

import java.awt.image.BufferedImage;

/**
 * Backend-specific owner of textures built from CPU-side images.
 */
public interface TextureStore {
    /** Upload {@code image} and return a handle to the new texture. */
    Object upload(BufferedImage image);

    /**
     * By default the handle itself serves as the identifier.
     */
    default Object identifier(Object handle) {
        return handle;
    }

    /** Release the texture behind {@code handle}. */
    void retire(Object handle);
}
