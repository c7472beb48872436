/*
 * Draws the cosmetics editor inside module settings: a row of slot tabs, a card grid of catalogue
 * items for the chosen slot, clear, cape-style and tint controls, session-only local file fields
 * with load and export buttons, and an outfit preview panel. height() repeats the geometry of
 * draw() so the menu can reserve the right space, and the two must change together. draw() never
 * handles clicks itself; it hands every interactive rectangle and its action to Input, and those
 * actions later change the selected slot, the module settings or the LocalCosmeticStore.
 * WardrobeView is prepared at the start of each draw, before any card or the preview reads its
 * outfit.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.Slot;
import neutron.core.cosmetics.WardrobePalette;
import neutron.core.portable.cosmetics.Attachment;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.cosmetics.LocalTemplates;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Self-contained layout for cosmetics inside the shared module settings. */
public final class WardrobeSurface {
    /**
     * Receives every interactive area that draw lays out, each with the action to run on a click;
     * draw itself uses the pointer position only to pick hover colours.
     */
    public interface Input {
        void hit(float x, float y, float width, float height, Runnable action);
        default void preview(float x, float y, float width, float height) {}
        void tint(MenuSetting<?> color, float x, float y, float width, float height);
        void scroll(float delta);
        /** Shows a text field editing a local path setting. */
        default void textField(MenuSetting<?> setting, float x, float y, float width) {}
    }

    // Session-only local file paths and status messages per slot.
    private LocalCosmeticStore local = new LocalCosmeticStore();
    /**
     * Filled lazily by fields(), so typed paths and the last status message survive switching tabs
     * but live only as long as this object.
     */
    private final EnumMap<Slot, LocalFields> localFields = new EnumMap<>(Slot.class);
    /**
     * Starts on the cape tab; items below is derived from this value, and select() keeps the two
     * in step.
     */
    private Slot slot = Slot.CAPE;

    /**
     * Replaces the store used by the load, clear and cape buttons; per-slot field text already
     * typed is kept.
     */
    void localStore(LocalCosmeticStore value) {
        local = value;
    }

    private LocalFields fields(Slot current) {
        return localFields.computeIfAbsent(current, ignored -> new LocalFields());
    }

    /**
     * Each writer stores the new text, clears the status message so an old load or export result
     * is not shown beside edited paths, and returns true.
     */
    private static final class LocalFields {
        String obj = "";
        String png = "";
        String directory = "";
        String message = "";

        final MenuSetting<String> model = MenuSetting.text("OBJ path", 4096, false,
                () -> obj, value -> { obj = value; message = ""; return true; });
        final MenuSetting<String> texture = MenuSetting.text("PNG path", 4096, false,
                () -> png, value -> { png = value; message = ""; return true; });
        final MenuSetting<String> export = MenuSetting.text("Export directory", 4096,
                false, () -> directory, value -> { directory = value; message = ""; return true; });
    }

    /**
     * Because && binds tighter than ||, a blank PNG path always fails, while a blank OBJ path
     * fails only outside the cape slot; a cape with OBJ "" and PNG "a.png" passes. Attachment
     * follows the slot: HEAD and FACE go on the head, PET on the shoulder, SHIELD on the
     * back-shield point, and every other slot on the back.
     */
    public static void loadLocal(LocalCosmeticStore store, Slot slot,
            String modelPath, String texturePath) throws IOException {
        if (texturePath.trim().isEmpty() || slot != Slot.CAPE && modelPath.trim().isEmpty())
            throw new IOException("Enter the required file paths");
        if (slot == Slot.CAPE) store.replaceCape(Paths.get(texturePath));
        else store.replaceModel(slot, Paths.get(modelPath), Paths.get(texturePath),
                slot == Slot.HEAD || slot == Slot.FACE ? Attachment.HEAD
                        : slot == Slot.PET ? Attachment.SHOULDER
                        : slot == Slot.SHIELD ? Attachment.BACK_SHIELD : Attachment.BACK);
    }

    /**
     * A blank directory is reported as an IOException, so export() shows it as a normal failure
     * message.
     */
    public static void exportLocal(Slot slot, String directory) throws IOException {
        if (directory.trim().isEmpty()) throw new IOException("Enter an export directory");
        LocalTemplates.export(slot, Paths.get(directory));
    }

    /**
     * Paths.get rejects malformed paths with an IllegalArgumentException subclass, so that type is
     * caught with IOException and SecurityException; the outcome stays visible until a field is
     * edited or another button reports.
     */
    private void load(Slot currentSlot, LocalFields f) {
        try {
            loadLocal(local, currentSlot, f.obj, f.png);
            f.message = "Loaded for this session";
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            f.message = "Load failed: " + e.getMessage();
        }
    }

    private void export(Slot currentSlot, LocalFields f) {
        try {
            exportLocal(currentSlot, f.directory);
            f.message = "Template exported";
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            f.message = "Export failed: " + e.getMessage();
        }
    }

    /**
     * Declared after slot, so its initializer reads the cape default.
     */
    private String[] items = Catalog.ids(slot);

    // WardrobeLayout.java owns the pure grid and preview geometry.
    static int rows(int count, int columns) { return WardrobeLayout.rows(count, columns); }
    static int columns(float width, int maximumTile, int maximumColumns) {
        return WardrobeLayout.columns(width, maximumTile, maximumColumns); }

    private void select(Slot next) { slot = next; items = Catalog.ids(slot); }

    /** Required menu height, measured by the same layout used for drawing. */
    public float height(float width) {
        Slot[] slots = Slot.values();
        int columns = columns(width, 77, slots.length);
        int tabRows = rows(slots.length, columns);
        float config = WardrobeLayout.gridWidth(width);
        int itemRows = rows(items.length, columns(config, 110, 2));
        float sideHeight = 92 + itemRows * 84 + (slot == Slot.CAPE ? 293 : 251);
        float whole = 8 + tabRows * 36
                + (width >= 530.0F ? Math.max(sideHeight, 300) : sideHeight + 208);
        return whole;
    }

    public void draw(UiFrame frame, UiTheme theme, Input input,
                     MenuModule module, WardrobeView preview, float x, float y,
                     float width, float observedTop, float observedBottom, boolean flat, float mx, float my) {
        // With no width nothing is drawn and no hit areas are registered.
        if (width <= 0) return;
        // Must run before the cards, because catalogue previews read the outfit and equipped
        // models it builds; on the cape tab it forces the custom cape texture.
        if (preview != null) preview.prepare(slot == Slot.CAPE);
        Paint p = new Paint(frame, theme, input, flat, mx, my);
        List<MenuSetting<?>> settings = module.settings();

        Slot[] slots = Slot.values();
        int cols = columns(width, 77, slots.length);
        // Each cell includes an 8-pixel gutter and each button is cell − 8 wide, so the last one
        // ends flush with the right edge: width 392 and 4 columns give cell 100 and buttons 92
        // wide.
        float cell = (width + 8) / cols;
        for (int i = 0; i < slots.length; i++) {
            Slot selectable = slots[i];
            p.button(title(selectable.key), x + (i % cols) * cell, y + (i / cols) * 36,
                    cell - 8, selectable == slot, () -> { select(selectable); input.scroll(0); });
        }
        int tabRows = rows(slots.length, cols);
        y += 8 + tabRows * 36;

        // Same 530 threshold as height(): wide menus put the preview to the right of the grid,
        // narrow ones put a 200-high preview above it and push the grid down by 208.
        boolean beside = width >= 530.0F;
        float config = WardrobeLayout.gridWidth(width);
        float gridY = beside ? y : y + 208;
        float previewX = beside ? x + config + 16 : x;
        // Beside the grid the panel follows the visible top once it scrolls past y, so the preview
        // stays in view while the cards scroll.
        float previewY = beside ? Math.max(observedTop, y) : y;
        float previewWidth = beside ? width - config - 16 : width;
        float previewHeight = beside ? 300 : 200;

        cols = columns(config, 110, 2);
        cell = (config + 8) / cols;
        // Looked up by the slot key, ignoring case; without it, cards are drawn but none is active
        // or clickable.
        MenuSetting<?> equipped = setting(settings, slot.key);
        for (int i = 0; i < items.length; i++) {
            String id = items[i];
            float cardX = x + (i % cols) * cell;
            float cardY = gridY + (i / cols) * 84;
            // Cards outside the visible range are skipped entirely, including their hit areas, so
            // only visible cards can be clicked.
            if (cardY >= observedBottom || cardY + 76 <= observedTop) continue;
            boolean active = equipped != null && id.equals(equipped.read.get());
            p.tile(cardX, cardY, cell - 8, 76, active);
            p.image(preview, slot, id, cardX + 3, cardY + 3, cell - 14, 50, cardY + 27, 2.5f);
            MenuSetting<?> capeFile = setting(settings, "Custom Cape File");
            String displayName = Catalog.label(id);
            // The custom cape card shows the current cape file setting instead of a catalogue
            // label.
            if ("custom".equals(id) && capeFile != null)
                displayName = "Custom · " + capeFile.display();
            // Falls back to the capitalised id when the catalogue has no label.
            if (displayName == null) displayName = title(id);
            p.label(UiFont.LABEL, displayName, cardX, cardY + 76 - 26, cell - 8, 23,
                    active ? theme.accent : 0xFFFFFFFF);
            if (active) WardrobeLayout.equipped(p.canvas, cardX + cell - 14, cardY + 6,
                    theme.accent, 1f);
            if (equipped != null) input.hit(cardX, cardY, cell - 8, 76, () -> equipped.choose(id));
        }
        // Counts every card row, culled or not, so the controls below keep a fixed position.
        float actionY = gridY + rows(items.length, cols) * 84;
        // Clearing chooses the id "none"; the button is at most 112 wide or half the grid width.
        p.button("Clear " + title(slot.key), x, actionY, Math.min(112, config * .5f), 30,
                 false, () -> { if (equipped != null) equipped.choose("none"); });
        MenuSetting<?> capeStyle = setting(settings, "Cape Style");
        // Sits just right of the clear button: with a grid width of 300 it starts 120 in and is
        // min(124, 180) = 124 wide.
        if (slot == Slot.CAPE && capeStyle != null)
            p.button("Cape: " + capeStyle.display(), x + Math.min(120, config * .5f + 4),
                    actionY, Math.min(124, config - Math.min(120, config * .5f + 4)), 30, false,
                    () -> capeStyle.cycle(1));
        MenuSetting<?> tint = setting(settings, "Color");
        // Only a COLOR setting is drawn, since its value is cast to Integer for the swatch.
        if (tint != null && tint.kind == MenuSetting.Kind.COLOR) {
            p.label("Tint", x, actionY + 38, 32, 26);
            p.canvas.rounded(x + 36, actionY + 44, 18, 14, 4, (Integer) tint.read.get());
            WardrobePalette.draw(p.canvas::rect, x, actionY + 68, config, 18);
            input.tint(tint, x, actionY + 68, config, 18);
        }
        // The 96 pixels for the tint row and palette are kept even without a tint setting,
        // matching the fixed spacing height() counts.
        float localY = actionY + 96;
        final LocalFields f = fields(slot);
        // Captured so button actions that run later act on the slot shown now, even if the tab
        // changes before the click.
        final Slot current = slot;
        if (slot == Slot.CAPE) {
            // Highlighted while a local cape is chosen; each press advances to the next one and
            // reports any exception as the status text.
            p.button("Local cape: " + (local.capeChoice() == null ? "None" : local.capeChoice()),
                    x, localY, config, 30, local.capeChoice() != null, () -> {
                try { local.nextCape(); f.message = "Local cape selected"; }
                catch (Exception failure) { f.message = "Cape failed: " + failure.getMessage(); }
            });
            localY += 38;
            float half = (config - 8) / 2;
            p.button("Reload capes", x, localY, half, 30, false, () -> {
                try { local.reloadCape(); local.capeFiles(); f.message = "Capes reloaded"; }
                catch (Exception failure) { f.message = "Reload failed: " + failure.getMessage(); }
            });
            p.button("Open cape folder", x + half + 8, localY, half, 30, false, () -> {
                try { local.openCapeDirectory(); }
                catch (Exception failure) { f.message = "Open failed: " + failure.getMessage(); }
            });
            localY += 42;
        }
        p.frame.text(UiFont.SEMIBOLD, "Local files · this session only", x, localY, -1);
        localY += 24;
        // The OBJ row appears only off the cape tab, matching loadLocal, which needs a model path
        // only for non-cape slots.
        if (slot != Slot.CAPE) {
            p.label("OBJ", x, localY, 42, 30);
            input.textField(f.model, x + 44, localY, Math.max(0, config - 44));
            localY += 38;
        }
        p.label("PNG", x, localY, 42, 30);
        input.textField(f.texture, x + 44, localY, Math.max(0, config - 44));
        localY += 38;
        float half = (config - 8) / 2;
        // Highlighted while the store holds an asset for this slot.
        p.button("Load local", x, localY, half, 30, local.get(current) != null,
                 () -> load(current, f));
        p.button("Clear local", x + half + 8, localY, half, 30, false,
                 () -> { local.clear(current); f.message = "Local asset cleared"; });
        localY += 38;
        p.label("Folder", x, localY, 42, 30);
        input.textField(f.export, x + 44, localY, Math.max(0, config - 44));
        localY += 38;
        p.button("Export default template", x, localY, config, 30, false,
                 () -> export(current, f));
        localY += 34;
        // The status text is cut to the grid width with an ellipsis.
        p.frame.text(UiFont.LABEL, p.frame.ellipsis(UiFont.LABEL, f.message, config),
                     x, localY, 0xFFAAAAAA);

        // Skip the preview panel when it lies outside the visible range.
        if (previewY >= observedBottom || previewY + previewHeight <= observedTop) return;
        // Flat themes use their own tile radius; otherwise the panel corners use 10.
        float radius = flat ? theme.tileRadius : 10;
        WardrobeLayout.previewPanel(p.canvas, previewX, previewY, previewWidth, previewHeight,
                radius, theme.tile, theme.border, 1f);
        p.frame.text(UiFont.SEMIBOLD, "Outfit", previewX + 14, previewY + 10, -1);
        // The enable toggle is at most 82 wide or half the panel, right-aligned 9 pixels from its
        // edge.
        float toggleWidth = Math.min(82, previewWidth / 2);
        p.button(module.enabled() ? "Enabled" : "Disabled",
                 previewX + previewWidth - toggleWidth - 9, previewY + 6, toggleWidth,
                 module.enabled(), () -> module.setEnabled(!module.enabled()));
        if (preview != null) {
            // The area below the 36-pixel title strip is registered, 40 pixels shorter than the
            // panel.
            input.preview(previewX, previewY + 36, previewWidth, previewHeight - 40);
            p.canvas.pushClip(previewX, previewY + 36, previewWidth, previewHeight - 40);
            // Scale takes the tighter fit of height and width: a 300 by 200 panel gives min(262 /
            // 43 ≈ 6.09, 200 / 44 ≈ 4.55) ≈ 4.55. The clip keeps the model inside the panel and is
            // popped in finally even if drawing throws.
            try { preview.draw(p.canvas, previewX + previewWidth / 2,
                                previewY + previewHeight / 2 + 15,
                                Math.min((previewHeight - 38) / 43f, previewWidth / 44f)); }
            finally { p.canvas.popClip(); }
            WardrobeLayout.rotationHint(p.canvas, previewX, previewY, previewWidth, previewHeight, 1f);
        }
    }

    /**
     * Capitalises the first character and lowercases the rest with the root locale, so "CAPE"
     * becomes "Cape"; an empty key throws. WardrobeView also uses this to form settings names.
     */
    static String title(String key) {
        return key.substring(0, 1).toUpperCase(Locale.ROOT)
                + key.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first setting whose name matches ignoring case, or null when none does.
     */
    static MenuSetting<?> setting(List<MenuSetting<?>> settings, String name) {
        return settings.stream().filter(setting -> setting.name.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** Drawing helpers bound to one frame, theme and pointer position. */
    static final class Paint {
        final UiFrame frame;
        final UiTheme theme;
        final Canvas canvas;
        final Input input;
        final boolean flat;
        final float mx;
        final float my;

        /**
         * The canvas is taken from the frame so helpers can draw shapes and text on the same
         * target.
         */
        Paint(UiFrame frame, UiTheme theme, Input input, boolean flat, float mx, float my) {
            this.frame = frame;
            canvas = frame.canvas;
            this.theme = theme;
            this.input = input;
            this.flat = flat;
            this.mx = mx;
            this.my = my;
        }

        /**
         * Flat themes use theme colours; both kinds get a faint hover overlay over their fill.
         * A selected card gets an accent border twice as thick.
         */
        void tile(float x, float y, float width, float height, boolean selected) {
            boolean hovered = new PixelRect(x, y, width, height).contains(mx, my);
            float radius = flat ? theme.tileRadius : 6;
            int fill = flat ? theme.tile : 0xFF202020;
            int overlay = hovered ? 0x0AFFFFFF : 0;
            int border = selected ? theme.accent : flat ? theme.border : 0x14FFFFFF;
            WardrobeLayout.card(canvas, x, y, width, height, radius, fill, overlay, border,
                    selected ? 2f : 1f, 1f);
        }

        void label(String value, float x, float y, float width, float height) {
            label(UiFont.LABEL, value, x, y, width, height, 0xFFFFFFFF);
        }

        void label(UiFont font, String value, float x, float y, float width,
                   float height, int color) {
            frame.centeredText(font, frame.ellipsis(font, value, width - 12),
                    new PixelRect(x, y, width, height), color);
        }

        /**
         * Standard buttons are 28 high.
         */
        void button(String value, float x, float y, float width, boolean selected, Runnable action) {
            button(value, x, y, width, 28, selected, action);
        }

        void button(String value, float x, float y, float width, float height,
                    boolean selected, Runnable action) {
            // A zero-width button is neither drawn nor registered, so it cannot be clicked.
            if (width <= 0) return;
            PixelRect bounds = new PixelRect(x, y, width, height);
            boolean hovered = bounds.contains(mx, my);
            int background = flat ? (hovered ? 0x0AFFFFFF : 0)
                                  : (hovered ? 0xFF202020 : 0xEE202B36);
            // Selected buttons use the accent at 14% opacity for the fill and 55% for the ring.
            canvas.rounded(x, y, width, height, 6, selected
                    ? Theme.alpha(theme.accent, .14f) : background);
            canvas.ring(x, y, width, height, 6, 1,
                        selected ? Theme.alpha(theme.accent, .55f) : 0x14FFFFFF);
            int textColor = selected ? theme.accent
                    : hovered ? 0xFFFFFFFF : flat ? 0xFFAAAAAA : 0xFFD2DBDF;
            frame.centeredText(UiFont.LABEL,
                    frame.ellipsis(UiFont.LABEL, value, width - 10), bounds, textColor);
            // Registered after drawing, for every visible button, selected or not.
            input.hit(x, y, width, height, action);
        }

        /** Draws a catalogue preview clipped to the card area. */
        boolean image(WardrobeView view, Slot owner, String id, float x, float y,
                      float width, float height, float centerY, float fit) {
            // Returns false without touching the clip when there is no view or no width; otherwise
            // returns whether the view drew anything, popping the clip in finally.
            if (view == null || width <= 0) return false;
            canvas.pushClip(x, y, width, height);
            try { return view.catalogue(canvas, owner, id, x + width / 2, centerY,
                                        Math.min(width, height), fit); }
            finally { canvas.popClip(); }
        }
    }
}
