/*
 * Lets the wardrobe preview draw through the game renderer: each equipped part is a Model that
 * pushes its vertices through a Vertex callback and names its texture and Slot, while outfit, item
 * and card draw at a screen position and size. customCape and release bracket whatever the adapter
 * registers, and their defaults register nothing.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.List;

import neutron.spi.Canvas;

/** Port to the game renderer the wardrobe's preview borrows. */
public interface WardrobePreview
{
    /** One equipped part. */
    interface Model
    {
        /** Emits the vertices of this part. */
        void emit(Vertex vertex);

        /**
         * Texture the part is drawn with whenever localImage returns null.
         */
        String texture();

        /** A finished surface to use instead of the texture, or null. */
        default BufferedImage localImage()
        {
            return null;
        }

        /**
         * Which kind of equipped part this is.
         */
        Slot slot();

        /** Whether the part sits on the back. */
        default boolean onBack()
        {
            return false;
        }

        /** Whether the part rides the right arm. */
        default boolean rightArm()
        {
            return false;
        }
    }

    /**
     * Kinds of equipped part a Model can be.
     */
    enum Slot
    {
        CAPE, WINGS, HEAD, FACE, SHIELD, PET
    }

    /** Registers a custom cape from a file; 0 by default. */
    default int customCape(String filename)
    {
        // Returns 0 without reading the file, so an adapter that does not override it registers no
        // cape.
        return 0;
    }

    /** Releases whatever was registered; a no-op by default. */
    default void release() {}

    /** Draws the outfit. */
    void outfit(Canvas canvas, List<? extends Model> models, float x, float y,
            float scale, float yaw);

    /** Draws one item. */
    void item(Canvas canvas, Model item, float x, float y, float width, float height);

    /** Draws a card; returns whether it drew. */
    boolean card(Canvas canvas, String texture, float x, float y, float width, float height);

    /** One textured wardrobe quad vertex. */
    interface Vertex
    {
        /**
         * Position, texture coordinates, normal, packed color, and whether the vertex is drawn at
         * full brightness.
         */
        void vertex(float x, float y, float z, float u, float v,
                float normalX, float normalY, float normalZ,
                int color, boolean fullBright);
    }
}
