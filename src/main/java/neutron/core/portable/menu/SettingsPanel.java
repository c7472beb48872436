/*
 * Draws a module's settings as a scrolling list of rows, records where each control landed, and
 * turns later pointer, wheel, key and text events into edits on the bound MenuSetting objects.
 * Each draw rebuilds the hit regions, keyboard focus order, caret and dropdown bounds, and the
 * input methods act only on what the latest draw recorded, so a draw must run between a change of
 * layout and the next event. Transient state such as the inline draft, open dropdown, slider drag
 * and focus lives in fields shared by both paths. Changes that stick call saved(), which clears
 * the targets and runs the caller's save action.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Keys;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/**
 * The settings view: layout, hit testing and keyboard navigation.
 */
public final class SettingsPanel {

    /**
     * Clipboard handed to every TextBuffer this panel creates, for both inline drafts and the font
     * search field.
     */
    private final TextClipboard clipboard;
    /**
     * Persist action, run after any committed change and once at the end of a slider drag.
     */
    private final Runnable save;

    /** Interactive regions from the last drawn frame. */
    private final List<Hit> hits = new ArrayList<>();
    /** Keyboard focus order from the latest draw. */
    private final List<FocusTarget> focusOrder = new ArrayList<>();
    /** Live module setting bindings. */
    private final Map<String, MenuSetting<?>> settings = new LinkedHashMap<>();
    /** One colour state per setting so dragging is not snapped through HSB. */
    private final Map<MenuSetting<?>, ColorState> colors = new IdentityHashMap<>();
    /** Collapsed group names, shared with the caller. */
    private Set<String> collapsed = Collections.emptySet();
    /** Row currently in inline edit mode. */
    private MenuSetting<?> editing;
    /** Row whose option dropdown is open. */
    private MenuSetting<?> dropdown;
    /**
     * A dropdown shows at most five options at once, each in a 28-pixel slot, so its list is never
     * taller than 140 pixels.
     */
    private static final int OPTIONS_VISIBLE = 5, OPTION_HEIGHT = 28;
    /** Native key and mouse codes handled by the panel. */
    private static final int KEY_ESCAPE = 1, KEY_TAB = 15, KEY_ENTER = 28, KEY_PAD_ENTER = 156, KEY_SPACE = 57,
            KEY_UP = 200, KEY_DOWN = 208, KEY_LEFT = 203, KEY_RIGHT = 205, MOUSE_BASE = -100;
    /** Highlighted dropdown option. */
    private int option;
    /** First option currently rendered inside a bounded dropdown. */
    private int firstOption;
    /** Current inline edit draft. */
    private TextBuffer draft;
    /** Font-family filter, present only while that dropdown owns the text caret. */
    private TextBuffer optionSearch;
    /**
     * The unfiltered choice list that filteredOptions was built from, compared by identity to tell
     * when the cache is stale.
     */
    private List<?> optionSource;
    private List<?> filteredOptions;
    /** The exact search string represented by {@link #filteredOptions}. */
    private String optionQuery;
    /**
     * invalid marks a draft the setting rejected; keyboardFocus decides whether the focus ring is
     * painted, and pointer presses clear it.
     */
    private boolean invalid, keyboardFocus;
    /**
     * Focused owner: a MenuSetting for a row, or a group name String for a header row.
     */
    private Object focused;
    /**
     * reveal is consumed by the next draw; hoverHelp is rebuilt on each draw, and tooltip
     * remembers which setting's hover timer is running.
     */
    private MenuSetting<?> reveal, hoverHelp, tooltip;
    /**
     * System.nanoTime() when the pointer started resting on the current tooltip's label.
     */
    private long hoverSince;
    /**
     * jumpToSection is a pending rail click consumed by the next draw; selectedSection keeps the
     * clicked rail entry highlighted until the user scrolls elsewhere.
     */
    private String jumpToSection, selectedSection;
    /**
     * Scroll offset applied by the last section jump, used to tell whether the user has scrolled
     * since.
     */
    private float sectionOffset;
    /**
     * True when focus sits on a row's Reset button instead of the row's main control.
     */
    private boolean resetFocused;
    /**
     * Active slider drag, or null; while set, presses are swallowed and each draw follows the
     * pointer.
     */
    private Drag drag;
    /** Text caret measured during the latest draw. */
    private TextEditor.Caret caret;
    /** Settings content rectangle, excluding any section rail. */
    private PixelRect viewport;
    /** Visible rectangle of the open dropdown's options. */
    private PixelRect dropdownBounds;
    /** Scrollable viewport controlled by the owning menu. */
    private Scrolling scrolling;
    /** Current scroll offset from the latest draw. */
    private float offset;

    /**
     * Collects the clipboard and save action only; rows appear after bind and targets after the
     * first draw.
     */
    public SettingsPanel(final TextClipboard clipboard, final Runnable save) {
        this.clipboard = clipboard;
        this.save = save;
    }

    /** Rebind rows to the currently displayed module and shared collapsed set. */
    public void bind(final List<MenuSetting<?>> bindings, final Set<String> collapsed) {
        // Clears interaction first so no draft, dropdown or drag keeps pointing at a setting from
        // the previous module.
        this.clearInteraction();
        // Stores the caller's set itself, so expanding and collapsing groups here changes the
        // caller's copy as well.
        this.collapsed = collapsed;
        this.settings.clear();
        // Rows are keyed by setting name in binding order; a later binding with the same name
        // replaces the earlier one but keeps its position.
        for (final MenuSetting<?> setting : bindings) this.settings.put(setting.name, setting);
    }

    /** Forget pointer targets and transient editing state, keeping the definitions. */
    public void clearInteraction() {
        // Clears every reference into the old layout and edit state; the next draw rebuilds hits
        // and focus order from scratch.
        this.hits.clear();
        this.focusOrder.clear();
        this.dropdown = null;
        this.editing = null;
        this.optionSearch = null;
        this.draft = null;
        this.filteredOptions = this.optionSource = null;
        this.drag = null;
        this.caret = null;
        this.colors.clear();
        this.focused = this.reveal = this.tooltip = this.hoverHelp = null;
        this.selectedSection = this.jumpToSection = null;
        this.invalid = this.keyboardFocus = this.resetFocused = false;
    }

    /** Drop hit targets until the next draw. */
    public void invalidateTargets() { this.hits.clear(); }

    /** Whether a slider drag is currently owned by this panel. */
    public boolean dragging() { return this.drag != null; }

    /** Whether the next key should be captured as a bind. */
    public boolean capturingKey() { return this.editing != null && this.editing.kind == MenuSetting.Kind.KEY; }

    /** Whether a text or filter draft should receive raw text-input events. */
    public boolean editingText() { return this.draft != null || this.optionSearch != null; }

    /** The focused text field's finished caret measurement, after the current frame is drawn. */
    public TextEditor.Caret caret() { return this.caret; }

    /** Expand and scroll to the setting with the given key. */
    public void reveal(final String key) {
        // Unknown keys and rows hidden by their visibility rule are ignored, so nothing is
        // expanded or focused for them.
        final MenuSetting<?> setting = this.settings.get(key);
        if (setting == null || !this.visible(setting)) return;
        // Expands the row's group so its focus target exists on the next draw, where the pending
        // reveal scrolls it into view.
        this.collapsed.remove(SettingsPanel.group(setting));
        this.reveal = setting;
        this.focused = setting;
        this.resetFocused = false;
        this.keyboardFocus = true;
    }

    /**
     * A row is visible when it has no rule or when the rule accepts the current values, looked up
     * by setting name with null for names not bound here.
     */
    private boolean visible(final MenuSetting<?> setting) {
        final SettingDescriptor.Visibility rule = setting.presentation().visibleWhen;
        return rule == null || rule.matches(key -> this.settings.containsKey(key) ? this.settings.get(key).value() : null);
    }

    /**
     * Builds a fresh row wrapper for each visible setting on every call, in binding order, so
     * visibility follows values changed since the last frame.
     */
    private List<ModuleSettingsView.Row> rows() {
        final List<ModuleSettingsView.Row> rows = new ArrayList<ModuleSettingsView.Row>();
        for (final MenuSetting<?> setting : this.settings.values()) if (this.visible(setting)) rows.add(new SettingRow(setting));
        return rows;
    }

    /** Draw the rows without a description or preview. */
    public void draw(final UiFrame frame, final UiTheme theme, final PixelRect body, final boolean classic,
                     final int onAccent, final float mx, final float my, final float opacity, final Scrolling scroll) {
        // Forwards with no description, no preview example, and the same scroll owner.
        this.draw(frame, theme, body, null, classic, onAccent, mx, my, opacity, scroll, null);
    }

    /** Draw a description and optional example above the rows. */
    public void draw(final UiFrame frame, final UiTheme theme, final PixelRect body, final String description,
                     final boolean classic, final int onAccent, final float mx, final float my, final float opacity,
                     final Scrolling scroll, final HudPreview example) {
        // Targets, focus order, help hover, caret and dropdown bounds are all rebuilt below, so
        // stale ones from the previous frame must not survive.
        this.hits.clear();
        this.focusOrder.clear();
        this.hoverHelp = null;
        this.caret = null;
        this.dropdownBounds = null;
        this.scrolling = scroll;
        // Applies the drag before layout so the slider and value drawn this frame already match
        // the pointer.
        if (this.dragging()) this.move(mx);
        final List<ModuleSettingsView.Row> rows = this.rows();
        final Set<String> groups = new LinkedHashSet<String>();
        for (final ModuleSettingsView.Row row : rows) groups.add(row.group());
        // The section rail appears only with more than one group and when MenuRail says it fits at
        // a 370-pixel setting width.
        final boolean split = groups.size() > 1 && MenuRail.fits(body.width, body.height, 370F, groups.size());
        this.viewport = MenuRail.settingsContent(body, split);
        if (description != null)
            frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, description, this.viewport.width),
                this.viewport.x, body.y - 25F, Theme.fade(0xFFAAAAAA, opacity));
        if (rows.isEmpty()) frame.text(UiFont.CAPTION, "No settings", this.viewport.x, this.viewport.y, Theme.fade(0xFFAAAAAA, opacity));
        final ModuleSettingsView view = new ModuleSettingsView(frame.canvas, this.viewport.width, rows, this.collapsed);
        final float previewHeight = example == null ? 0F : example.inlineHeight();
        // Maximum scroll is content plus preview minus viewport height, floored at zero; e.g. 900
        // px of rows, a 120 px preview and a 600 px viewport allow 420 px of scroll.
        final float max = Math.max(0F, view.contentHeight() + previewHeight - this.viewport.height);
        // Section offsets are measured only when the rail is shown or a jump is pending, because
        // nothing else reads them.
        final Map<String, Float> sections = !split && this.jumpToSection == null
                ? Collections.<String, Float>emptyMap() : view.sectionOffsets();
        // Shifts every section start down by the preview height, since the rows are drawn below
        // the inline preview.
        if (previewHeight > 0F) sections.replaceAll((name, value) -> value + previewHeight);
        // Clamp the scroll offset to the current content height.
        this.offset = scroll.limit(max);
        // Any scroll away from where the last rail jump landed drops the rail's sticky highlight,
        // letting it follow the scroll position again.
        if (this.offset != this.sectionOffset) this.selectedSection = null;
        // A pending rail click is applied once, clamped so a section near the end cannot scroll
        // past the content; an unknown section is simply forgotten.
        if (this.jumpToSection != null) {
            final Float target = sections.get(this.jumpToSection);
            if (target != null) {
                this.offset = Math.min(max, target.floatValue());
                scroll.jump(this.offset);
                this.selectedSection = this.jumpToSection;
                this.sectionOffset = this.offset;
            }
            this.jumpToSection = null;
        }
        if (split) this.drawSections(frame, theme, body, sections, mx, my, opacity);
        // The preview is drawn only while part of it is still above the scroll offset, clipped to
        // the viewport and moved up by the offset.
        if (example != null && this.offset < previewHeight)
            frame.clipped(this.viewport, () -> example.drawInline(frame, new PixelRect(this.viewport.x,
                this.viewport.y - this.offset, this.viewport.width, previewHeight)));
        // Rows begin after the preview, so they are drawn with the offset reduced by its height;
        // the controls callback fills hits and focus order while they are laid out.
        view.draw(this.viewport.x, this.viewport.y, this.viewport.height, this.offset - previewHeight,
            theme, opacity, this.controls(frame, theme, classic, onAccent, mx, my, opacity));
        // Runs after the rows are drawn because focus targets for the revealed setting exist only
        // once layout has placed them.
        if (this.reveal != null) {
            for (final FocusTarget target : this.focusOrder) {
                if (target.owner != this.reveal) continue;
                this.bringIntoView(target);
                break;
            }
            this.reveal = null;
        }
        // Focus on a row that vanished this frame, hidden by its rule or by a collapsed group, is
        // dropped with the reset and ring flags.
        if (this.focused != null && this.focusOrder.stream().noneMatch(target -> target.owner.equals(this.focused))) {
            this.focused = null;
            this.resetFocused = this.keyboardFocus = false;
        }
        ModuleGrid.drawScrollbar(frame.canvas, theme, classic, this.viewport.x + this.viewport.width + 6F,
            this.viewport.y, this.viewport.height, max, this.offset, opacity);
        this.drawTooltip(frame, theme, mx, my, opacity);
    }

    /**
     * Picks the rail entry to highlight and registers a click target per entry that expands the
     * group and queues a jump for the next draw.
     */
    private void drawSections(final UiFrame frame, final UiTheme theme, final PixelRect body,
                              final Map<String, Float> offsets, final float mx, final float my,
                              final float opacity) {
        // Scans in map order and stops at the first section starting more than 8 px below the
        // scroll offset, so the highlight is the last section already reached.
        String current = null;
        for (final Map.Entry<String, Float> section : offsets.entrySet()) {
            if (section.getValue().floatValue() > this.offset + 8F) break;
            current = section.getKey();
        }
        final String active = this.selectedSection != null && offsets.containsKey(this.selectedSection)
                ? this.selectedSection : current;
        MenuRail.draw(frame, theme, body, "Sections", new ArrayList<String>(offsets.keySet()), name -> name.equals(active),
            (bounds, name) -> this.hits.add(new Hit(bounds, name, button -> {
                // Only the primary button (0) jumps; hits are cleared so no further click lands on
                // this frame's layout before the jump redraws.
                if (button != 0) return;
                collapsed.remove(name);
                this.jumpToSection = name;
                invalidateTargets();
            })), mx, my, opacity);
    }

    /**
     * Rows without an explicit group fall back to the label of the default group for their kind,
     * which maps MenuSetting.Kind to ModuleSettingsView.Kind by constant name.
     */
    private static String group(MenuSetting<?> setting) {
        final String explicit = setting.presentation().group;
        return explicit.isEmpty() ? ModuleSettingsView.Group.of(ModuleSettingsView.Kind.valueOf(setting.kind.name())).label : explicit;
    }

    /**
     * Shows the hovered row's description in a box near the pointer after a short rest, kept
     * inside the viewport.
     */
    private void drawTooltip(final UiFrame frame, final UiTheme theme, final float mx, final float my,
                             final float opacity) {
        final long now = System.nanoTime();
        // A new hover target restarts the timer, so moving between labels never shows the box
        // straight away.
        if (this.tooltip != this.hoverHelp) {
            this.tooltip = this.hoverHelp;
            this.hoverSince = now;
        }
        // Hidden while editing, with a dropdown open or during a drag, before 450 ms of rest, or
        // when the viewport is narrower than 110 px.
        if (this.tooltip == null || this.editing != null || this.dropdown != null || this.dragging()
                || now - this.hoverSince < 450_000_000L
                || this.viewport.width < 110F) return;
        final Canvas canvas = frame.canvas;
        // The box is at most 330 px wide and 12 px narrower than the viewport; text wraps 16 px
        // inside that to leave 8 px padding on each side.
        final float maximumWidth = Math.min(330F, this.viewport.width - 12F);
        final List<String> lines = ModuleSettingsView.wrap(canvas, this.tooltip.presentation().description, maximumWidth - 16F);
        if (lines.isEmpty()) return;
        final float lineHeight = canvas.lineHeight(UiFont.CAPTION.face, UiFont.CAPTION.size);
        float width = 0F;
        for (final String line : lines) width = Math.max(width, canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, line));
        // Box width is the widest wrapped line plus padding, capped at the maximum; height is one
        // line height per line plus 10 px.
        width = Math.min(maximumWidth, width + 16F);
        final float height = lines.size() * lineHeight + 10F;
        // Small viewports may not be able to show every caption line without leaving the
        // scroll panel. Keep the generated help there and omit only this overlay.
        if (height + 12F > this.viewport.height) return;
        final float rightLimit = this.viewport.x + this.viewport.width - 6F;
        final float bottomLimit = this.viewport.y + this.viewport.height - 6F;
        // Prefers 12 px right of the pointer, pushed left to stay 6 px inside the right edge but
        // never past the left margin; e.g. mx 500 with right limit 540 and width 200 gives x 340.
        final float x = Math.max(this.viewport.x + 6F, Math.min(mx + 12F, rightLimit - width));
        // Goes 16 px below the pointer when it fits above the bottom limit, otherwise 8 px above
        // it, never higher than 6 px below the viewport top.
        final float y = my + 16F + height <= bottomLimit ? my + 16F : Math.max(this.viewport.y + 6F, my - height - 8F);
        canvas.rounded(x, y, width, height, 6F, Theme.fade(0xFF101010, opacity));
        canvas.ring(x, y, width, height, 6F, 1F, Theme.fade(theme.border, opacity));
        for (int i = 0; i < lines.size(); i++) {
            final String line = frame.ellipsis(UiFont.CAPTION, lines.get(i), width - 16F);
            frame.text(UiFont.CAPTION, line, x + 8F, y + 5F + i * lineHeight, Theme.fade(0xFFFFFFFF, opacity));
        }
    }

    /** One uniform setting descriptor exposed to the shared module-settings layout. */
    private final class SettingRow implements ModuleSettingsView.Row {
        /**
         * Adapts one MenuSetting to the Row interface the shared layout reads, reaching into the
         * panel's edit and dropdown state for values shown while editing.
         */
        final MenuSetting<?> setting;

        SettingRow(final MenuSetting<?> setting) { this.setting = setting; }
        /**
         * Maps the setting kind onto the layout's kind enum by constant name, so the two enums
         * need matching names.
         */
        public ModuleSettingsView.Kind kind() { return ModuleSettingsView.Kind.valueOf(this.setting.kind.name()); }
        public String name() { return this.setting.label(); }
        public String group() { return SettingsPanel.group(this.setting); }
        /**
         * Joins description and placeholder with a space, returning whichever one is non-empty
         * when the other is empty.
         */
        public String help() {
            final String description = this.setting.presentation().description;
            final String support = this.setting.placeholder();
            if (description.isEmpty()) return support;
            return support.isEmpty() ? description : description + " " + support;
        }
        public String value() {
            // While this row captures a bind, the value cell shows a prompt, mentioning buttons
            // only when mouse binds are accepted.
            if (editing == this.setting && capturingKey()) return this.setting.mouse ? "Press key or button" : "Press a key";
            return this.setting.display();
        }
        /**
         * Only read for numeric rows; the setting value is expected to be a Double here and an
         * Integer in rgb.
         */
        public double number() { return (Double) this.setting.value(); }
        public int rgb() { return (Integer) this.setting.value(); }
        public boolean invalid() { return editing == this.setting && SettingsPanel.this.invalid; }
        public boolean resettable() { return this.setting.hasDefault(); }
        public boolean changed() { return this.setting.canReset(); }
        /**
         * Reserves room for the open dropdown: 4 px, 32 px for a search field, then one 28 px slot
         * per shown option, at least one for the empty message; e.g. a search with 12 matches
         * gives 4 + 32 + 5 × 28 = 176.
         */
        public int extraHeight() {
            return this.setting == dropdown
                    ? 4 + (optionSearch == null ? 0 : 32) + Math.max(1, Math.min(options().size(), OPTIONS_VISIBLE)) * OPTION_HEIGHT
                    : 0;
        }
        /**
         * Number rows use the setting's own fraction; colour rows read the cached HSB component,
         * scaling hue by 360/359 to undo the drag mapping so the far right of the track reads as
         * 1.
         */
        public float fraction(final int component) {
            if (this.setting.kind == MenuSetting.Kind.NUMBER) return (float) this.setting.fraction();
            final float[] value = colorState(this.setting).hsv;
            return component == 0 ? Math.min(1F, value[0] * 360F / 359F) : value[component];
        }
    }

    /**
     * Builds the callback the layout uses to draw each control; every method registers hits and
     * focus targets in the order rows are drawn.
     */
    private ModuleSettingsView.Controls controls(final UiFrame frame, final UiTheme theme, final boolean classic,
                                                 final int onAccent, final float mx, final float my, final float opacity) {
        final Canvas canvas = frame.canvas;
        return new ModuleSettingsView.Controls() {
            public void layout(final ModuleSettingsView.Row row, final float x, final float y, final float width,
                               final float height) {
                // Header rows are owned by their group name and setting rows by their MenuSetting,
                // which is what focus, hits and reveal compare against.
                final Object owner = row instanceof ModuleSettingsView.Header
                        ? ((ModuleSettingsView.Header) row).group : ((SettingRow) row).setting;
                // The pointer counts as hovering the label when it is inside the viewport, between
                // 14 px from the row's left and 55 % of its width, and 5 to 31 px below its top.
                if (owner instanceof MenuSetting
                        && SettingsPanel.this.viewport.contains(mx, my)
                        && mx >= x + 14F && mx < x + width * 0.55F && my >= y + 5F && my < y + 31F) {
                    final MenuSetting<?> setting = (MenuSetting<?>) owner;
                    if (!setting.presentation().description.isEmpty()) hoverHelp = setting;
                }
                final PixelRect bounds = new PixelRect(x, y, width, height);
                // Every row adds its main focus target, and a Reset target right after it only
                // when the value differs from its default; advanceFocus relies on that pairing.
                focusOrder.add(new FocusTarget(owner, false, bounds));
                if (row.changed()) focusOrder.add(new FocusTarget(owner, true, bounds));
                // The accent ring appears only for keyboard focus on the main control; a focused
                // Reset button is highlighted by paintButton instead.
                if (keyboardFocus && owner.equals(focused) && !resetFocused)
                    canvas.ring(x, y, width, height, 6F, 2F, Theme.fade(theme.accent, opacity));
            }

            public void groupHeader(final String group, final float x, final float y, final float width, final float height) {
                // Left-clicking anywhere in the header toggles its group's collapsed state.
                SettingsPanel.this.hit(x, y, width, height, group, button -> { if (button == 0) toggleGroup(group); });
            }

            public void toggle(final ModuleSettingsView.Row row, final float x, final float y) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                ModuleGrid.drawSwitch(canvas, theme, classic, onAccent, x, y,
                        Boolean.TRUE.equals(setting.value()) ? 1F : 0F, opacity);
                // The toggle's hit area extends 4 px beyond the switch on each side, 44 by 28 px
                // in all.
                SettingsPanel.this.hit(x - 4F, y - 4F, 44F, 28F, setting, button -> { if (button == 0) activate(setting); });
            }

            public void button(final ModuleSettingsView.Row row, final String label, final float x, final float y,
                               final float width, final float height) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                paintButton(frame, theme, label, new PixelRect(x, y, width, height), mx, my,
                        editing == setting || dropdown == setting,
                        setting.kind == MenuSetting.Kind.MODE, opacity);
                // Left click activates the button; right click on a MODE row cycles backwards
                // without opening the dropdown.
                SettingsPanel.this.hit(x, y, width, height, setting, button -> {
                    if (button == 0) activate(setting);
                    else if (button == 1 && setting.kind == MenuSetting.Kind.MODE) cycle(setting, -1);
                });
            }

            public void textInput(final ModuleSettingsView.Row row, final float x, final float y, final float width) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                drawInput(frame, theme, setting, x, y, width, opacity);
                // A click starts an inline edit with the whole current value selected.
                SettingsPanel.this.hit(x, y, width, 30F, setting, button -> { if (button == 0) beginEdit(setting); });
            }

            public void numberInput(final ModuleSettingsView.Row row, final float x, final float y, final float width) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                // Outside editing, only the hit target is registered and the layout's own value
                // display stays; while editing, the field with draft and caret is drawn on top.
                if (editing == setting) textInput(row, x, y, width);
                else SettingsPanel.this.hit(x, y, width, 30F, setting, button -> { if (button == 0) beginEdit(setting); });
            }

            public void colorInput(final ModuleSettingsView.Row row, final float x, final float y, final float width) {
                // Colour rows open the same inline text editor that number rows use.
                numberInput(row, x, y, width);
            }

            public void dragTarget(final ModuleSettingsView.Row row, final int component, final float x, final float y,
                                   final float width) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                // The slider hit area adds 7 px on each side and is 22 px tall around the track's
                // centre line.
                SettingsPanel.this.hit(x - 7F, y - 11F, width + 14F, 22F, setting, button -> {
                    // A zero-width track starts no drag, since move divides by the track width.
                    if (button == 0 && width > 0F) drag = new Drag(setting, component, x, width);
                });
            }

            public void extra(final ModuleSettingsView.Row row, final float x, final float y, final float width) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                // Only the row whose dropdown is open draws an option list beneath it.
                if (setting != dropdown) return;
                final List<?> choices = options();
                float listY = y;
                if (optionSearch != null) {
                    paintOptionSearch(frame, theme, x, y, width, opacity);
                    // Clicking the search field selects its whole text so the next key replaces
                    // the query.
                    SettingsPanel.this.hit(x, y, width, 28F, setting, button -> { if (button == 0) optionSearch.selectAll(); });
                    listY += 32F;
                }
                if (choices.isEmpty())
                    frame.textCenteredY(UiFont.LABEL, "No matching fonts", x + 7F, listY + OPTION_HEIGHT / 2F,
                            Theme.fade(0xFFAAAAAA, opacity));
                // Recorded clipped to the viewport for scrollOptions; an empty list yields zero
                // height, so the wheel never reaches it.
                dropdownBounds = viewport.intersection(new PixelRect(x, listY, width,
                        Math.min(choices.size(), OPTIONS_VISIBLE) * OPTION_HEIGHT));
                // Draws the window of at most five options starting at firstOption, each 2 px
                // shorter than its slot to leave a gap.
                for (int choice = firstOption; choice < Math.min(choices.size(), firstOption + OPTIONS_VISIBLE); choice++) {
                    final String label = (String) choices.get(choice);
                    final float optionY = listY + (choice - firstOption) * OPTION_HEIGHT;
                    final PixelRect bounds = new PixelRect(x, optionY, width, OPTION_HEIGHT - 2F);
                    paintButton(frame, theme, label, bounds, mx, my, choice == option, false, opacity);
                    SettingsPanel.this.hit(x, optionY, width, bounds.height, setting, button -> {
                        // Picking an option stores it, saves when it changed, and always closes
                        // the dropdown.
                        if (button == 0) choose(setting, label);
                    });
                }
            }

            public void reset(final ModuleSettingsView.Row row, final float x, final float y, final float width,
                              final float height) {
                final MenuSetting<?> setting = ((SettingRow) row).setting;
                // Shown as active while keyboard focus rests on this row's Reset target.
                paintButton(frame, theme, "Reset", new PixelRect(x, y, width, height), mx, my,
                        resetFocused && focused == setting, false, opacity);
                SettingsPanel.this.hit(x, y, width, height, setting, button -> {
                    if (button == 0) {
                        // Focus moves to the Reset target before resetting, so the panel keeps
                        // treating this row's Reset button as focused.
                        resetFocused = true;
                        resetValue(setting);
                    }
                });
            }
        };
    }

    /**
     * Paints a rounded button with accent when active, a lighter fill on hover, and an ellipsized
     * centred label; choice buttons get a down chevron.
     */
    private static void paintButton(final UiFrame frame, final UiTheme theme, final String label, final PixelRect bounds,
                                    final float mx, final float my, final boolean active, final boolean choice,
                                    final float opacity) {
        final boolean hover = bounds.contains(mx, my);
        final Canvas canvas = frame.canvas;
        canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6F,
                Theme.fade(active ? Theme.alpha(theme.accent, 0.20F) : hover ? 0xEE202B36 : 0xFF101010, opacity));
        canvas.ring(bounds.x, bounds.y, bounds.width, bounds.height, 6F, 1F,
                Theme.fade(active ? theme.accent : 0x14FFFFFF, opacity));
        // Choice buttons give up 20 px on the right to the chevron, so the label centres in the
        // remaining space.
        final PixelRect label_area = choice
                ? new PixelRect(bounds.x + 3F, bounds.y, Math.max(0F, bounds.width - 20F), bounds.height) : bounds;
        frame.centeredText(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, label_area.width - 8F), label_area,
                Theme.fade(active ? theme.accent : 0xFFFFFFFF, opacity));
        if (choice && bounds.width >= 24F) {
            final float x = bounds.x + bounds.width - 11F, y = bounds.y + bounds.height / 2F - 1F;
            final int color = Theme.fade(0xFFAAAAAA, opacity);
            // Four strokes of width 7, 5, 3 and 1 px, each one row lower and one px further right,
            // form a downward arrow centred 11 px from the right edge.
            for (int stroke = 0; stroke < 4; stroke++) canvas.rect(x - 3F + stroke, y + stroke, 7 - 2 * stroke, 1F, color);
        }
    }

    /**
     * Draws the dropdown's search box with selection and caret, scrolled sideways so the caret
     * stays in view.
     */
    private void paintOptionSearch(final UiFrame frame, final UiTheme theme, final float x, final float y,
                                   final float width, final float opacity) {
        final Canvas canvas = frame.canvas;
        final int text = Theme.fade(0xFFFFFFFF, opacity);
        canvas.rounded(x, y, width, 28F, 6F, Theme.fade(0xFF101010, opacity));
        canvas.ring(x, y, width, 28F, 6F, 1F, Theme.fade(theme.accent, opacity));
        final String query = this.optionSearch.value();
        canvas.pushClip(x + 7F, y + 3F, Math.max(0F, width - 14F), 22F);
        try {
            // If the caret sits past the 16 px-inset box width, the text shifts left by the
            // overflow; e.g. caret 250 px into a 200 px box moves the text 66 px left.
            final float carretX = optionWidth(frame, query, this.optionSearch.caret());
            final float left = x + 7F - Math.max(0F, carretX - (width - 16F));
            // An empty query shows a grey hint, but the caret is still drawn at the start.
            if (query.isEmpty())
                frame.textCenteredY(UiFont.LABEL, "Search fonts", x + 10F, y + 14F, Theme.fade(0xFFAAAAAA, opacity));
            else {
                final float selectionStart = optionWidth(frame, query, this.optionSearch.start());
                final float selectionEnd = optionWidth(frame, query, this.optionSearch.end());
                if (selectionEnd > selectionStart)
                    canvas.rect(left + selectionStart, y + 5F, selectionEnd - selectionStart, 18F, Theme.alpha(theme.accent, 0.35F));
                frame.textCenteredY(UiFont.LABEL, query, left, y + 14F, text);
            }
            final float cx = left + carretX;
            canvas.rect(cx, y + 5F, 1F, 18F, text);
            // The caret is published only when part of it is inside the viewport, so a
            // scrolled-away field leaves caret() null.
            final PixelRect visible = this.viewport.intersection(new PixelRect(cx, y + 5F, 1F, 18F));
            if (visible.width > 0F && visible.height > 0F) this.caret = new TextEditor.Caret(visible.x, visible.y, visible.height);
        } finally { canvas.popClip(); }
    }

    /**
     * Width of the query's first offset characters in the label font, which turns caret and
     * selection offsets into pixels.
     */
    private static float optionWidth(final UiFrame frame, final String query, final int offset) {
        return frame.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, query.substring(0, offset));
    }

    private void drawInput(final UiFrame frame, final UiTheme theme, final MenuSetting<?> setting, final float x,
                           final float y, final float width, final float opacity) {
        final Canvas canvas = frame.canvas;
        // Edit visuals apply only to the row in edit and only when it has a draft; a KEY row in
        // capture mode has none.
        final boolean editing = this.editing == setting && this.draft != null;
        canvas.rounded(x, y, width, 30F, 6F, Theme.fade(0xFF101010, opacity));
        canvas.ring(x, y, width, 30F, 6F, 1F,
                Theme.fade(editing ? this.invalid ? 0xFFFF5555 : theme.accent : 0x14FFFFFF, opacity));
        // Drafts pass through the setting's mask so secret values stay hidden while typed.
        String text = editing ? setting.mask(this.draft.value()) : setting.display();
        int color = Theme.fade(0xFFFFFFFF, opacity);
        // An empty value outside editing shows the setting's placeholder in grey.
        if (!editing && text.isEmpty()) {
            text = setting.placeholder();
            color = Theme.fade(0xFFAAAAAA, opacity);
        }
        canvas.pushClip(x + 7F, y + 3F, Math.max(0F, width - 14F), 24F);
        try {
            float textX = x + 7F;
            if (editing) {
                final float carretX = this.inputWidth(frame, setting, this.draft.caret());
                // Scrolls the text left by however far the caret runs past the field's inner
                // width, as in the search box.
                textX -= Math.max(0F, carretX - (width - 16F));
                final float selectionStart = this.inputWidth(frame, setting, this.draft.start());
                final float selectionEnd = this.inputWidth(frame, setting, this.draft.end());
                if (selectionEnd > selectionStart)
                    canvas.rect(textX + selectionStart, y + 5F, selectionEnd - selectionStart, 20F, Theme.alpha(theme.accent, 0.35F));
                canvas.rect(textX + carretX, y + 5F, 1F, 20F, color);
                final PixelRect visible = this.viewport.intersection(new PixelRect(textX + carretX, y + 5F, 1F, 20F));
                // Published only when the caret is vertically within the viewport, for the caller
                // to read through caret() after the draw.
                if (visible.height > 0F) this.caret = new TextEditor.Caret(visible.x, visible.y, visible.height);
            }
            frame.text(UiFont.BODY, text, textX, y + 5F, color);
        } finally { canvas.popClip(); }
    }

    /**
     * Measures the masked prefix, so caret and selection positions line up with the masked
     * characters actually drawn.
     */
    private float inputWidth(final UiFrame frame, final MenuSetting<?> setting, final int offset) {
        return frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                setting.mask(this.draft.value().substring(0, offset)));
    }

    /**
     * Clips the target to the viewport and drops it when nothing is left, so rows scrolled out of
     * view cannot be clicked.
     */
    private void hit(final float x, final float y, final float width, final float height, final Object owner, final IntConsumer press) {
        final PixelRect area = this.viewport.intersection(new PixelRect(x, y, width, height));
        if (area.width > 0F && area.height > 0F) this.hits.add(new Hit(area, owner, press));
    }

    /** Pointer press; returns whether the panel consumed it. */
    public boolean press(final float mx, final float my, final int button) {
        // During key capture every press is consumed; a button is bound, as MOUSE_BASE plus its
        // index (button 1 gives -99), only when the row accepts mouse binds and Keys recognises
        // the code.
        if (this.capturingKey()) {
            if (this.editing.mouse && button >= 0 && Keys.isMouse(MOUSE_BASE + button)) bindKey(MOUSE_BASE + button);
            return true;
        }
        // A second press mid-drag is swallowed so the drag keeps its owner.
        if (this.dragging()) return true;
        this.keyboardFocus = false;
        // The first registered target under the pointer wins; a rejected draft blocks the click
        // while still consuming it.
        for (final Hit hit : this.hits) {
            if (!hit.bounds.contains(mx, my)) continue;
            if (!finishEdit()) return true;
            // Clicking anything other than the open dropdown's own row or options closes it first.
            if (this.dropdown != null && hit.owner != this.dropdown) closeDropdown();
            this.focused = hit.owner;
            this.resetFocused = false;
            hit.press.accept(button);
            // Applies a drag the press may just have started, so the slider jumps to the click
            // point at once.
            this.move(mx);
            return true;
        }
        // A click on empty space closes the dropdown and commits the draft; it passes through
        // unless the draft was rejected.
        if (this.dropdown != null) closeDropdown();
        return !finishEdit();
    }

    /**
     * Only the left button ends a drag, taking the final position and saving once instead of on
     * every move.
     */
    public boolean release(final float mx, final int button) {
        if (!this.dragging() || button != 0) return false;
        this.move(mx);
        this.drag = null;
        this.save.run();
        return true;
    }

    /**
     * Maps the pointer to 0..1 along the track; e.g. track at x 100 with width 200 and pointer at
     * 150 gives 0.25, and positions beyond either end clamp.
     */
    private void move(final float mx) {
        if (!this.dragging() || !Float.isFinite(mx)) return;
        final MenuSetting<?> setting = this.drag.setting;
        final float value = Math.max(0F, Math.min(1F, (mx - this.drag.x) / this.drag.width));
        // Numbers slide to that fraction; colours change one HSB channel of the cached state and
        // write back its RGB.
        if (setting.kind == MenuSetting.Kind.NUMBER) setting.slide(value);
        else {
            final ColorState state = this.colorState(setting);
            // Hue is scaled by 359/360, so the right end stops short of 1, where HSBtoRGB would
            // wrap back to the hue at 0.
            state.hsv[this.drag.channel] = this.drag.channel == 0 ? value * 359F / 360F : value;
            // The new RGB is cached before setColor so the next colorState lookup matches and
            // keeps these HSB floats.
            state.rgb = Color.HSBtoRGB(state.hsv[0], state.hsv[1], state.hsv[2]);
            setting.setColor(state.rgb);
        }
    }

    /**
     * Reuses the cached HSB state while the setting still holds the RGB it produced; any outside
     * change rebuilds it from the current value.
     */
    private ColorState colorState(final MenuSetting<?> setting) {
        final int rgb = (Integer) setting.value();
        ColorState result = this.colors.get(setting);
        if (result == null || result.rgb != rgb) this.colors.put(setting, result = new ColorState(rgb));
        return result;
    }

    /**
     * Toggles flip and save at once, MODE rows open or close their dropdown, and every other kind
     * enters edit or key-capture mode.
     */
    private void activate(final MenuSetting<?> setting) {
        switch (setting.kind) {
            case TOGGLE -> {
                setting.toggle();
                this.saved();
            }
            case MODE -> openDropdown(setting);
            default -> beginEdit(setting);
        }
    }

    private void beginEdit(final MenuSetting<?> setting) {
        this.editing = setting;
        // KEY rows enter capture mode with no draft; the next key or allowed mouse press becomes
        // the bind.
        if (setting.kind == MenuSetting.Kind.KEY) return;
        final String text = setting.kind == MenuSetting.Kind.TEXT ? (String) setting.value() : setting.display();
        // TEXT rows edit their raw value, others their display text; numbers allow 32 characters,
        // other kinds the setting's limit, and secret rows mask the buffer.
        this.draft = new TextBuffer(text, setting.kind == MenuSetting.Kind.NUMBER ? 32 : setting.limit, setting.secret, this.clipboard);
        // Selects everything so the first typed character replaces the old value.
        this.draft.selectAll();
    }

    /**
     * Returns true when there is no draft or the setting accepted it; on rejection the edit stays
     * open and flagged so callers keep focus there.
     */
    private boolean finishEdit() {
        if (this.draft == null) return true;
        final Object previous = this.editing.value();
        if (!this.editing.commit(this.draft.value())) {
            this.invalid = true;
            return false;
        }
        // Saves only when the committed value differs from before, so confirming an unchanged
        // field writes nothing.
        final boolean changed = !previous.equals(this.editing.value());
        this.cancelEdit();
        if (changed) this.saved();
        return true;
    }

    private void cancelEdit() {
        this.editing = null;
        this.draft = null;
        this.invalid = false;
    }

    private void bindKey(final int key) {
        // Binds the key, leaves capture mode and saves; Escape arrives here as 0, which the caller
        // uses to clear the bind.
        this.editing.bind(key);
        this.cancelEdit();
        this.saved();
    }

    private void toggleGroup(final String group) {
        // Toggling changes the shared collapsed set; targets are cleared because rows below the
        // header will move.
        ModuleSettingsView.toggle(this.collapsed, group);
        this.invalidateTargets();
    }

    private void saved() { this.invalidateTargets(); this.save.run(); }

    private void resetValue(final MenuSetting<?> setting) {
        // Saves only when the setting reports that the reset changed something.
        if (setting.reset()) this.saved();
    }

    private void cycle(final MenuSetting<?> setting, final int delta) {
        // Moves the choice by delta, -1 for back and 1 for forward, then saves and clears targets.
        setting.cycle(delta);
        this.saved();
    }

    private void openDropdown(final MenuSetting<?> setting) {
        // Opening the already open dropdown, or one with no choices, closes it instead.
        if (this.dropdown == setting || setting.choices().isEmpty()) {
            closeDropdown();
            return;
        }
        this.dropdown = setting;
        // Only the setting named "Font Family" gets a search field, which then owns text input
        // until the dropdown closes.
        if ("Font Family".equals(setting.name))
            this.optionSearch = new TextBuffer("", 96, false, this.clipboard);
        this.firstOption = 0;
        // Highlights the current value, or the first option when the value is not among the
        // choices.
        this.selectOption(Math.max(0, options().indexOf(setting.value())));
    }

    /**
     * Also drops the search field and filter cache, so the next opening starts with an empty
     * query.
     */
    private void closeDropdown() {
        this.dropdown = null;
        this.optionSearch = null;
        this.filteredOptions = null;
        this.optionSource = null;
        this.invalidateTargets();
    }

    /**
     * Clamps the highlight to the list and slides the five-slot window just enough to show it;
     * e.g. highlight 7 from window start 0 moves the start to 3, and up to 2 from start 3 moves it
     * to 2.
     */
    private void selectOption(final int next) {
        // With an empty list the upper bound is -1, and the outer clamp leaves the highlight at 0.
        this.option = Math.max(0, Math.min(this.options().size() - 1, next));
        this.firstOption = Math.min(this.option, Math.max(this.option - OPTIONS_VISIBLE + 1, this.firstOption));
        this.invalidateTargets();
    }

    /**
     * Returns all choices without a search; with one, it caches matches until the choice list
     * instance or the raw query text changes.
     */
    private List<?> options() {
        final List<?> all = this.dropdown.choices();
        if (this.optionSearch == null) return all;
        final String query = this.optionSearch.value();
        if (all == this.optionSource && query.equals(this.optionQuery)) return this.filteredOptions;
        this.optionSource = all;
        this.optionQuery = query;
        if (query.isEmpty()) this.filteredOptions = all;
        else {
            final List<String> matches = new ArrayList<String>();
            // Matching is a case-insensitive substring test against the trimmed query.
            final String lower = query.toLowerCase(Locale.ROOT).trim();
            for (final Object option : all) {
                final String family = (String) option;
                if (family.toLowerCase(Locale.ROOT).contains(lower)) matches.add(family);
            }
            this.filteredOptions = matches;
        }
        return this.filteredOptions;
    }

    /**
     * Resets the highlight to the first match only when the query text changed, so caret moves and
     * selection keys keep the current highlight.
     */
    private void optionQueryChanged(final String before) {
        if (!this.optionSearch.value().equals(before)) this.selectOption(0);
    }

    /**
     * Always closes, so re-picking the current value just dismisses the list.
     */
    private void choose(final MenuSetting<?> setting, final String value) {
        if (setting.choose(value)) this.saved();
        this.closeDropdown();
    }

    /** Mouse-wheel selection inside an open dropdown. */
    public boolean scrollOptions(final float mx, final float my, final double amount) {
        // Handles the wheel only over the visible options of an open dropdown with more than five
        // of them and a finite, non-zero amount.
        if (this.dropdownBounds == null || !this.dropdownBounds.contains(mx, my) || this.dropdown == null
                || this.options().size() <= OPTIONS_VISIBLE || !Double.isFinite(amount) || amount == 0D) return false;
        // A positive amount moves the highlight up one option and a negative one moves it down,
        // dragging the window along.
        this.selectOption(this.option + (amount > 0 ? -1 : 1));
        return true;
    }

    /** Handle menu-level keyboard navigation and row activation. */
    public boolean key(final int key, final boolean repeat, final boolean control, final boolean shift, final char character) {
        // In capture mode each first press is bound and repeats are ignored; the check for a
        // positive code skips presses with no usable code.
        if (this.capturingKey()) {
            // Escape clears the bind.
            if (!repeat && key > 0) bindKey(key == KEY_ESCAPE ? 0 : key);
            return true;
        }
        // Escape closes the dropdown and drops the draft without committing, yet returns false so
        // the caller still receives it.
        if (key == KEY_ESCAPE) {
            if (this.dropdown != null) closeDropdown();
            this.cancelEdit();
            return false;
        }
        // Tab commits and moves focus forward, or back with Shift; a rejected draft keeps focus
        // where it is, but Tab is still consumed.
        if (key == KEY_TAB && !repeat) {
            if (this.finishEdit()) {
                if (this.dropdown != null) closeDropdown();
                this.advanceFocus(shift ? -1 : 1);
            }
            return true;
        }
        final boolean activate = key == KEY_ENTER || key == KEY_PAD_ENTER;
        // With a draft open, Enter commits and other keys go to the buffer; a key it does not
        // handle is typed as its character unless Control is held.
        if (this.draft != null) {
            if (activate) this.finishEdit();
            else {
                final String previous = this.draft.value();
                if (!this.draft.key(key, control, shift) && !control && character != '\0') this.draft.type(character);
                if (!this.draft.value().equals(previous)) this.invalid = false;
            }
        } else if (this.dropdown != null) {
            final List<?> options = this.options();
            // Enter picks the highlighted option; Space does too, except with a search field,
            // where Space is part of the query.
            if ((activate || this.optionSearch == null && key == KEY_SPACE) && this.option < options.size())
                choose(this.dropdown, (String) options.get(this.option));
            else if (key == KEY_UP || key == KEY_DOWN)
                this.selectOption(this.option + (key == KEY_UP ? -1 : 1));
            else if (this.optionSearch != null) {
                final String previous = this.optionSearch.value();
                if (!this.optionSearch.key(key, control, shift) && !control && character != '\0')
                    this.optionSearch.type(character);
                this.optionQueryChanged(previous);
            }
        } else if (key == KEY_UP || key == KEY_DOWN)
            this.advanceFocus(key == KEY_UP ? -1 : 1);
        else if (activate || key == KEY_SPACE) {
            // Enter or Space on a header toggles its group, on a Reset target resets, and
            // otherwise activates the row; held-key repeats do nothing.
            if (this.focused == null || repeat) return false;
            if (this.focused instanceof String) this.toggleGroup((String) this.focused);
            else if (this.resetFocused) this.resetValue((MenuSetting<?>) this.focused);
            else this.activate((MenuSetting<?>) this.focused);
        } else if ((key == KEY_LEFT || key == KEY_RIGHT) && !this.resetFocused
                && this.focused instanceof MenuSetting) {
            final MenuSetting<?> setting = (MenuSetting<?>) this.focused;
            final int step = key == KEY_LEFT ? -1 : 1;
            if (setting.kind == MenuSetting.Kind.MODE) cycle(setting, step);
            else if (setting.kind == MenuSetting.Kind.NUMBER) {
                // Left and right move a number by one step, as a fraction of its range; e.g. range
                // 0 to 10 with step 0.5 changes the fraction by 0.05 per press, and a range of
                // zero moves nothing.
                if (setting.max > setting.min) setting.slide(setting.fraction() + step * setting.step / (setting.max - setting.min));
                this.saved();
            } else return false;
        } else return false;
        return true;
    }

    /** Decoded text insertion while a dropdown filter or value editor is focused. */
    public void text(final int codePoint) {
        // The dropdown search takes text before any inline draft, and a real query change resets
        // the highlight to the first match.
        if (this.optionSearch != null) {
            final String previous = this.optionSearch.value();
            this.optionSearch.typeCodePoint(codePoint);
            this.optionQueryChanged(previous);
        }
        else if (this.draft != null) {
            final String previous = this.draft.value();
            this.draft.typeCodePoint(codePoint);
            // Editing the draft clears a previous rejection so the border stops showing red.
            if (!this.draft.value().equals(previous)) this.invalid = false;
        }
    }

    /**
     * Walks the focus order recorded by the last draw, wrapping at both ends and scrolling the new
     * target into view.
     */
    private void advanceFocus(final int direction) {
        if (this.focusOrder.isEmpty()) return;
        int current = -1;
        for (int i = 0; i < this.focusOrder.size(); i++) {
            final FocusTarget target = this.focusOrder.get(i);
            if (!target.owner.equals(this.focused)) continue;
            // Matches both owner and main-or-Reset kind; when Reset was focused but no longer
            // exists, the main target stands in, shifted by one when moving back so the same row's
            // main control is reached.
            if (target.reset == this.resetFocused) {
                current = i;
                break;
            }
            if (this.resetFocused) current = direction < 0 ? i + 1 : i;
        }
        // With nothing focused, forward starts at the first target and backward at the last;
        // otherwise floorMod wraps, so forward from the last target returns to 0.
        final int next = current < 0 ? direction > 0 ? 0 : this.focusOrder.size() - 1
            : Math.floorMod(current + direction, this.focusOrder.size());
        final FocusTarget target = this.focusOrder.get(next);
        this.focused = target.owner;
        this.resetFocused = target.reset;
        this.keyboardFocus = true;
        this.bringIntoView(target);
    }

    private void bringIntoView(final FocusTarget target) {
        // Targets taller than the viewport are treated as viewport height, so they align by their
        // top.
        final float top = target.bounds.y, bottom = top + Math.min(target.bounds.height, this.viewport.height);
        // Adjusts the scroll by the overflow; e.g. with viewport top 100, target top 80 and offset
        // 200, the jump is to 180.
        if (top < this.viewport.y) this.scrolling.jump(this.offset + top - this.viewport.y);
        else if (bottom > this.viewport.y + this.viewport.height) this.scrolling.jump(this.offset + bottom - this.viewport.y - this.viewport.height);
        this.invalidateTargets();
    }

    /** Scroll position owned by the menu. */
    public interface Scrolling {
        /**
         * Clamps the stored scroll offset to 0..maximum and returns the value to draw with.
         */
        float limit(float maximum);

        /**
         * Moves the scroll position directly, used by rail jumps and focus scrolling.
         */
        void jump(float offset);
    }

    /**
     * One clickable region from the last draw, its owner for focus, and the action run with the
     * pressed button's index.
     */
    private record Hit(PixelRect bounds, Object owner, IntConsumer press) {}

    /**
     * Slider drag: channel is the HSB component for colour rows, and x and width are the track's
     * left edge and length in pixels.
     */
    private static final class Drag {
        final MenuSetting<?> setting;
        final int channel;
        final float x, width;

        Drag(final MenuSetting<?> setting, final int channel, final float x, final float width) {
            this.setting = setting;
            this.channel = channel;
            this.x = x;
            this.width = width;
        }
    }

    /**
     * HSB floats cached beside the RGB they produced, so a channel that drops out of the RGB, such
     * as hue at zero saturation, survives further drags.
     */
    private static final class ColorState {
        final float[] hsv;
        int rgb;

        ColorState(final int rgb) {
            this.rgb = rgb;
            // Splits the packed value into its red, green and blue bytes, ignoring the top byte.
            this.hsv = Color.RGBtoHSB(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, null);
        }
    }

    /**
     * A focus stop; reset tells a row's Reset button apart from its main control, and bounds are
     * the whole row for scrolling into view.
     */
    private static final class FocusTarget {
        final Object owner;
        final boolean reset;
        final PixelRect bounds;

        FocusTarget(final Object owner, final boolean reset, final PixelRect bounds) {
            this.owner = owner;
            this.reset = reset;
            this.bounds = bounds;
        }
    }
}
