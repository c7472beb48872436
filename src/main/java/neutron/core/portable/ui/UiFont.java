/*
 * Names each text role by a font face string and a size. UiFrame passes both unchanged to Canvas
 * text calls, and several roles share a face while differing only in size.
 */
package neutron.core.portable.ui;

/**
 * The shared UI font roles: a font face and its size.
 */
public enum UiFont {
    BODY("medium", 14),
    CAPTION("regular", 13),
    LABEL("medium", 13),
    SEMIBOLD("bold", 13),
    TITLE("bold", 20),
    BRAND("bold", 14),
    VALUE("hud-mono", 12),
    KEY("key", 11),
    TILE_NAME("tile-name", 16),
    ACTION_ICON("icons", 13),
    CARD_ICON("icons", 19),
    COMPACT_ICONS("icons", 28),
    ICONS("icons", 42);

    public final String face;
    public final float size;

    UiFont(String face, float size) {
        this.face = face;
        this.size = size;
    }
}
