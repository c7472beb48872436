/*
 * Port that samples surface colours for a minimap, alongside a world object and day time.
 */
package neutron.spi.port;

public interface MinimapSurface {
    Object world();
    int surfaceColor(int x,int z);
    Object loadedChunk(int cx,int cz);
    /**
     * Fills colors in row-major order at index z*16+x, so colors needs at least 256 entries. For
     * chunk (1,2), the cell x=3, z=4 goes to index 67 and samples block (19,36).
     */
    default void sampleChunk(Object level,int cx,int cz,int[] colors){for(int z=0;z<16;z++)for(int x=0;x<16;x++)colors[z*16+x]=surfaceColor(cx*16+x,cz*16+z);}
    default int biomeColor(int x,int y,int z){return 0;}
    long dayTime();
}
