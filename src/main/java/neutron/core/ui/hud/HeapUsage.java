/*
 * Snapshots JVM heap figures in whole mebibytes, formatted as text or as a fraction for an
 * overlay.
 */
package neutron.core.ui.hud;

/** Memory values used by the heap overlay. */
public final class HeapUsage {
    private static final long MEBIBYTE = 1024L * 1024L;

    private final long usedMiB;
    private final long maxMiB;

    HeapUsage(long total, long free, long maximum) {
        // Used heap is allocated minus free; integer division truncates to whole MiB.
        usedMiB = (total - free) / MEBIBYTE;
        maxMiB = maximum / MEBIBYTE;
    }

    public static HeapUsage current() {
        Runtime runtime = Runtime.getRuntime();
        return new HeapUsage(runtime.totalMemory(), runtime.freeMemory(), runtime.maxMemory());
    }

    public String text(boolean appendMax) {
        return appendMax ? usedMiB + " / " + maxMiB + " MB" : usedMiB + " MB";
    }

    /** Used heap pressure. Zero rather than NaN or infinity on a malformed maximum. */
    public float fraction() {
        // Clamped to at most 1, so 300 of 256 MiB gives 1.
        return maxMiB <= 0L ? 0F : Math.min(1F, (float) usedMiB / maxMiB);
    }
}
