/*
 * Stand-in, not the real game: one item tooltip a container screen of the stand-in game is about to
 * draw, in GUI pixels. The screen places it as the game does (12 px right of and above the mouse,
 * kept on the screen where it fits) and hands it to every Hooks.tooltip listener, which may scale
 * it, move it or start it at a later line; then the screen draws it.
 */
package standin.game;

import java.util.List;

public final class Tooltip {
    public final Object screen, slot, stack;
    public final int count;
    public final List<String> lines;
    /** The screen's size and the text's size (all lines) in GUI pixels. */
    public final int screenWidth, screenHeight, textWidth;
    /** Where the text starts, the first line shown, and the scale about the screen's origin. */
    public int x, y, first;
    public float scale = 1;

    public Tooltip(Object screen, Object slot, Object stack, int count, List<String> lines, int screenWidth,
            int screenHeight, int textWidth, int x, int y) {
        this.screen = screen;
        this.slot = slot;
        this.stack = stack;
        this.count = count;
        this.lines = lines;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.textWidth = textWidth;
        this.x = x;
        this.y = y;
    }

    /** Height of rows of tooltip text: 8, plus 2 and 10 for each further row. */
    public static int textHeight(int rows) {
        return rows <= 0 ? 0 : 8 + (rows > 1 ? 2 + (rows - 1) * 10 : 0);
    }
}
