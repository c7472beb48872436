/*
 * Adds terrain sampling that fills height and RGB colour arrays for one chunk.
 */
package neutron.spi.port;

public interface MinimapTerrainSurface extends MinimapSurface {
    void sampleTerrain(Object level,int cx,int cz,int[] heights,int[] colorRgb);
}
