/*
 * Groups a row-major grid of ARGB cells into rectangles, so a minimap plate is painted with few
 * rect calls yet the same pixels as cell-by-cell drawing. prepare scans each row into runs of
 * equal colour and drops fully transparent runs and runs hidden by the rounded corners. It extends
 * a run from the row above downward when the taller rectangle would clip the same way. draw then
 * paints the stored runs. Both calls take the same map, and columns and rows stay within
 * MAX_CELLS.
 */
package neutron.core.portable.features.g2m2;

import java.util.Arrays;

import neutron.spi.Canvas;

/** Lossless adjacent-tint run join for one minimap raster. */
final class MinimapSpans {
    static final int MAX_CELLS = 256;

    /**
     * One packed long per run, with nine bits each for start column, end column, start row and end
     * row. End values are exclusive, and 256 still fits in nine bits.
     */
    private final long[] open = new long[MAX_CELLS * MAX_CELLS];
    /**
     * Index of the latest run that started in each column, or -1; reset on every prepare.
     */
    private final int[] byColumn = new int[MAX_CELLS];
    /**
     * Horizontal inset of the rounded corner for each row, applied at both the left and the right
     * edge.
     */
    private final float[] inset = new float[MAX_CELLS];
    private int count, columns, plateWidth;
    private float cellWidth, cellHeight;

    void prepare(int[] map, int columns, int rows, int plateWidth, int plateHeight, float radius) {
        this.columns = columns;
        this.plateWidth = plateWidth;
        cellWidth = (float) plateWidth / columns;
        cellHeight = (float) plateHeight / rows;
        count = 0;
        Arrays.fill(byColumn, -1);
        for (int row = 0; row < rows; row++) {
            float yStart = row * cellHeight;
            float nearest = Math.max(0f, Math.min(yStart, plateHeight - yStart - cellHeight));
            float y = Math.max(0f, radius - nearest);
            // Example: radius 6 and cell height 2 give row 0 an inset of 6 and row 1 a y of 4, so
            // an inset of 6 - sqrt(20) ≈ 1.53. Any row at least 6 from both edges gets an inset of
            // 0.
            float cut = (float) (radius - Math.sqrt(radius * radius - y * y));
            inset[row] = cut;
            int row0 = row * columns;
            for (int startColumn = 0; startColumn < columns;) {
                int color = map[row0 + startColumn];
                int endColumn = startColumn + 1;
                while (endColumn < columns && map[row0 + endColumn] == color) endColumn++;
                if (color >>> 24 != 0) {
                    float startX = startColumn * cellWidth;
                    float endX = endColumn * cellWidth;
                    boolean cornerOnly =
                            Math.min(plateWidth - cut, endX) <= Math.max(cut, startX);
                    if (!cornerOnly) {
                        // Columns within a row are visited in increasing order, so any index found
                        // here comes from an earlier row, and row - 1 is valid.
                        int index = byColumn[startColumn];
                        if (index >= 0) {
                            long run = open[index];
                            // The low nine bits are the end row, so the run must stop exactly at
                            // this row. A matching start column is already implied by the byColumn
                            // lookup.
                            boolean adjacent = (run & 511) == row
                                    && ((run >>> 18) & 511) == endColumn
                                    && map[row0 - columns + startColumn] == color
                                    // Extend the run above when both rows share the same inset
                                    // or the run stays clear of both rows' corner insets.
                                    && (inset[row - 1] == cut
                                    || Math.max(inset[row - 1], cut)
                                    <= Math.min(startX, plateWidth - endX));
                            if (adjacent) {
                                // Adding one changes only the end-row field.
                                open[index] = run + 1;
                                startColumn = endColumn;
                                continue;
                            }
                        }
                        byColumn[startColumn] = count;
                        open[count++] = ((long) startColumn << 27) | ((long) endColumn << 18)
                                | ((long) row << 9) | (row + 1L);
                    }
                }
                startColumn = endColumn;
            }
        }
    }

    void draw(Canvas c, float x, float y, int[] map) {
        for (int i = 0; i < count; i++) {
            long run = open[i];
            int startColumn = (int) (run >>> 27);
            int endColumn = (int) ((run >>> 18) & 511L);
            int startRow = (int) ((run >>> 9) & 511L);
            int endRow = (int) (run & 511L);
            // Clipping the whole run by its start row's inset is exact, because runs are only
            // merged when every row would clip the same way.
            float startX = Math.max(inset[startRow], startColumn * cellWidth);
            float endX = Math.min(plateWidth - inset[startRow], endColumn * cellWidth);
            c.rect(x + startX, y + startRow * cellHeight,
                    endX - startX, (endRow - startRow) * cellHeight, map[startRow * columns + startColumn]);
        }
    }
}
