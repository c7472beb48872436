/*
 * One renderer shared by every slot. Each frame is bracketed by begin, which returns the Canvas to
 * draw into, and end, which takes that same canvas and flushes it. close releases the backend.
 */
package neutron.spi;

/** One renderer for all slots. */
public interface RenderBackend extends AutoCloseable {

  /** Begin a frame; end flushes it. */
  Canvas begin(Frame frame);

  void end(Canvas canvas);

  /** Select the text family; the default ignores it. */
  default void textFamily(String family) {}

  /** Drop every cached resource derived from loaded assets. */
  void invalidateResources();

  @Override
  void close();
}
