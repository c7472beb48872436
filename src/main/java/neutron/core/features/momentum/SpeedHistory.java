/*
 * Keeps a ring buffer of per-tick horizontal and vertical speeds for one world and player pair,
 * and answers windowed averages for a readout and a graph. Each sample call turns the position
 * change since the previous call into blocks per second. A change of session, or a jump longer
 * than 8 blocks, empties the buffer, so teleports never show up as speed spikes.
 */
package neutron.core.features.momentum;

/** Game-independent per-session speed buffer. */
public final class SpeedHistory {
  public static final int MAX_AVERAGING_TICKS = 20;
  public static final int GRAPH_TICKS = 40;

  private static final int TICKS_PER_SECOND = 20;
  /**
   * Holds 40+20-1 = 59 samples, so the oldest graph bar, 39 ticks back, can still average a full
   * 20-tick window.
   */
  private static final int CAPACITY = GRAPH_TICKS + MAX_AVERAGING_TICKS - 1;
  private static final double MAX_STEP_SQUARED = 8.0 * 8.0;

  private final double[] horizontal = new double[CAPACITY];
  private final double[] vertical = new double[CAPACITY];
  private Object world;
  private Object player;
  private double lastX;
  private double lastY;
  private double lastZ;
  private int next;
  private int size;

  public void sample(
      final Object session, final double x, final double y, final double z) {
    sample(session, session, x, y, z);
  }

  public void sample(
      final Object world,
      final Object player,
      final double x,
      final double y,
      final double z) {
    if (world == null
        || player == null
        || !Double.isFinite(x)
        || !Double.isFinite(y)
        || !Double.isFinite(z)) {
      clear();
      return;
    }
    // Computed before world and player are overwritten. Right after clear it is false, so the
    // first position only becomes the baseline.
    final boolean sameSession = matches(world, player);
    final double dx = x - lastX;
    final double dy = y - lastY;
    final double dz = z - lastZ;
    this.world = world;
    this.player = player;
    lastX = x;
    lastY = y;
    lastZ = z;
    final double horizontalSquared = dx * dx + dz * dz;
    final boolean continuous =
        sameSession && horizontalSquared + dy * dy <= MAX_STEP_SQUARED;
    if (!continuous) {
      next = 0;
      size = 0;
      return;
    }
    // Per-tick distance times 20 ticks; for example, dx 0.3 and dz 0.4 give 0.5 blocks per tick,
    // which is 10 blocks/s.
    horizontal[next] = Math.sqrt(horizontalSquared) * TICKS_PER_SECOND;
    vertical[next] = dy * TICKS_PER_SECOND;
    next = (next + 1) % CAPACITY;
    size = Math.min(size + 1, CAPACITY);
  }

  public boolean matches(final Object session) {
    return matches(session, session);
  }

  public boolean matches(final Object world, final Object player) {
    return this.world != null && this.world == world && this.player == player;
  }

  public void clear() {
    world = null;
    player = null;
    next = 0;
    size = 0;
  }

  public int graphSize() {
    return Math.min(size, GRAPH_TICKS);
  }

  public double horizontal(final int ticksAgo, final int window) {
    return average(horizontal, ticksAgo, window);
  }

  public double vertical(final int window) {
    return average(vertical, 0, window);
  }

  private double average(final double[] samples, final int ticksAgo, final int window) {
    // The window shrinks to the samples that exist that far back; if none exist, the result is 0.
    final int count = Math.min(window, size - ticksAgo);
    if (count <= 0) return 0.0;
    double total = 0.0;
    for (int i = 0; i < count; i++) {
      // Walks backwards from the newest slot; adding CAPACITY keeps the index non-negative, so
      // next 2 with ticksAgo 0 reads slots 1, 0, then 58.
      final int index = (next - 1 - ticksAgo - i + CAPACITY) % CAPACITY;
      total += samples[index];
    }
    return total / count;
  }
}
