/*
 * Supplies renderer-neutral snapshots of entity boxes to a listener. A snapshot is read by
 * visiting it with flags for boxes, look vectors, shadows and server-side data, and it reports
 * each subject's box and look segment to the Visitor in world coordinates.
 */
package neutron.spi.port;

import java.util.function.Consumer;

/** Entity box snapshots for debug rendering. */
public interface EntityBoxesAccess {

  /**
   * The listener receives a Snapshot and reads it back by calling visit with a Visitor.
   */
  void setListener(final Consumer<Snapshot> listener);

  /** Renderer-neutral snapshot. */
  interface Snapshot {

    /** Visit the snapshot's boxes and look vectors as enabled. */
    void visit(final boolean boxes, final boolean look,
        final boolean shadows, final boolean serverSide, final Visitor visitor);
  }

  /** Per-subject visitor passed to {@link Snapshot#visit}. */
  interface Visitor {

    /** One subject's box in world coordinates. */
    void box(
        final double minX,
        final double minY,
        final double minZ,
        final double maxX,
        final double maxY,
        final double maxZ);

    /** Look start/end pair. */
    void look(
        final double startX,
        final double startY,
        final double startZ,
        final double endX,
        final double endY,
        final double endZ);
  }
}
