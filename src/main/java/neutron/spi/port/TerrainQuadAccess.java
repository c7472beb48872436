/*
 * Lets a feature retexture chunk quads: it binds a Rule per texture, and for each quad the rule
 * reads a Face (sprite, block position, side, neighbouring block ids) and returns a Replacement
 * texture and orientation. Resources are read through open, and atlasGeneration gives a token a
 * caller can compare to notice a reload.
 */
package neutron.spi.port;

import java.io.IOException;
import java.io.InputStream;

/** Port to the terrain quads a chunk builder emits. */
public interface TerrainQuadAccess
{
    /** Binds a rule to a texture. */
    void bind(String texture, Rule rule);

    /** The current atlas generation, so a reload can invalidate proposals. */
    Object atlasGeneration();

    /** Opens a resource. */
    InputStream open(String resource) throws IOException;

    /** Whether {@code texture} is a vanilla texture. */
    boolean vanilla(String texture);

    /** Decides what a quad becomes, from values the face already carries. */
    interface Rule
    {
        /**
         * Decides from the face's own values and its neighbours queried through block.
         */
        Replacement select(Face face);
    }

    /** One quad crossing the seam. */
    interface Face
    {
        /** The sprite of the quad. */
        String texture();

        /**
         * Block coordinates of the quad, as integers.
         */
        int x();

        int y();

        int z();

        /** The face direction. */
        int side();

        /** The id of a neighbouring block at the given offset. */
        String block(int dx, int dy, int dz);
    }

    /** The texture and orientation a quad gets. */
    final class Replacement
    {
        public final String texture;

        /**
         * Orientation the replacement texture is drawn with, as an integer code.
         */
        public final int    orientation;

        public Replacement(String texture, int orientation)
        {
            this.texture     = texture;
            this.orientation = orientation;
        }
    }
}
