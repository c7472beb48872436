/*
 * Supplies the climate and colormap payloads a feature reads to compute grass and foliage colors,
 * which it hands back through colors. A generation token names the current colormap set, and open
 * takes that token so a payload is read against the set it belongs to.
 */
package neutron.spi.port;

import java.io.IOException;
import java.io.InputStream;

/**
 * Port to the world's climate, the colormap payloads, and the grass and
 * foliage tints.
 */
public interface WorldColorAccess
{
    /** The live identity of the colormap set. */
    Object generation();

    /** Opens one colormap payload by path. */
    InputStream open(Object generation,String path) throws IOException;

    /** The current climate. */
    Climate climate();

    /** Sets the grass and foliage tints. */
    void colors(int grass,int foliage);

    /** Which world the player stands in. */
    enum Dimension
    {
        /**
         * OTHER covers any dimension not named here.
         */
        OVERWORLD, NETHER, END, OTHER
    }

    /** The biome climate that drives both palettes. */
    final class Climate
    {
        public final Dimension dimension;

        /**
         * Biome temperature and rainfall, the climate values both palettes are driven by.
         */
        public final float temperature,rainfall;

        public Climate(Dimension dimension,float temperature,float rainfall)
        {
            this.dimension=dimension;
            this.temperature=temperature;
            this.rainfall=rainfall;
        }
    }
}
