/*
 * Computes once, in the constructor, the icon column width, the content height and the offsets
 * that centre the icon and the text within it.
 */
package neutron.core.render;

/**
 * Layout of the target panel: an optional icon column beside vertically centred text rows.
 */
public final class TargetPanelLayout {
    public static final int ICON_SIZE = 16;
    public final float iconColumn;
    public final float contentHeight;
    public final float iconY;
    public final float textY;

    public TargetPanelLayout(boolean hasIcon, float availableTextWidth, float spacing,
                             float guiScale, int rows, float rowHeight, float rowGap) {
        float iconSize = ICON_SIZE * guiScale;
        // Example: scale 2, spacing 4 and 3 rows of 10 with gap 2 give icon 32, a column of 36 if
        // the text width allows, text 34, content 34, iconY 1 and textY 0.
        this.iconColumn = hasIcon && availableTextWidth >= iconSize + spacing
                ? iconSize + spacing : 0f;
        float textHeight = rows * rowHeight + (rows - 1) * rowGap;
        this.contentHeight = this.iconColumn > 0f ? Math.max(iconSize, textHeight) : textHeight;
        this.iconY = (this.contentHeight - iconSize) / 2f;
        this.textY = (this.contentHeight - textHeight) / 2f;
    }
}
