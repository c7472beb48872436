/*
 * Installs a Source that builds Geometry for each skin Part from PNG bytes and model flags.
 * accepts filters by slim, outer wear and maximum size, and a separate invalidate call is
 * provided.
 */
package neutron.spi.port;

public interface SkinLayers {
    interface Source {
        Geometry mesh(Part part,byte[] png,boolean slim,boolean cutout,boolean template,double maxSize);
        boolean accepts(boolean slim,boolean outerWear,double maxSize);
    }
    interface Geometry { void emit(CosmeticGeometry.VertexSink sink); }
    enum Part {HAT,JACKET,LEFT_SLEEVE,RIGHT_SLEEVE,LEFT_PANTS,RIGHT_PANTS}
    void setSource(Source source);
    void invalidate();
}
