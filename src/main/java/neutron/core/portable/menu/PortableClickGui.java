/*
 * Runs the in-game module menu as a single screen. It places a draggable, resizable window, draws
 * the active page, and turns pointer, key, text and scroll events into actions on modules and
 * settings. The pages are the module grid, the category list, module settings, interface style,
 * video groups, profiles, accounts and the cosmetics wardrobe. Every draw rebuilds a list of
 * clickable rectangles in logical (unscaled) units, and later presses are matched against it, so
 * input always acts on the last frame's layout. Page changes all go through one navigation method
 * that resets editing, scroll and the bound settings. Window placement, filters, search text,
 * scroll and style are read from and written to a string-keyed map.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import neutron.core.cosmetics.WardrobePalette;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.settings.Setting;
import neutron.core.portable.accounts.AccountsPage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.FrameMotion;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Keys;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/**
 * Serves as the host's screen callbacks, the session screen contract and the text-editor query.
 * That query tells the host whether keystrokes should be read as text, as a key binding or as HUD
 * layout input.
 */
public final class PortableClickGui implements SessionEvents, SessionScreen, TextEditor {
    /**
     * Holds one set per module, keyed by module name, that is handed to the settings panel when
     * the module is opened. navigate creates the set on the first visit and reuses it afterwards,
     * so whatever the panel keeps there survives leaving and reopening the module. catalogChanged
     * and packageRemoved drop sets for modules that no longer exist.
     */
    private final Map<String, Set<String>> collapsedSettings = new LinkedHashMap<>();
    private static final ScreenKind KIND = ScreenKind.CLICK_GUI;
    /**
     * HEADER is the height of the plain header strip and ROW the pitch of category rows. ROW is
     * also the scroll step: one wheel line moves the content by 42 logical units.
     */
    private static final int HEADER = 42, ROW = 42;
    private static final int WARDROBE_PALETTE = 0xffffffff;
    /**
     * Sets the preferred order of the filter list. These names come first when some module uses
     * them, and every other category follows in module order.
     */
    private static final String[] CLASSIC_CATEGORIES = {"Combat", "Movement", "Player", "Render",
                                                         "World", "Misc", "Hud"};
    private VideoGroup videoGroup;

    /**
     * Records the slider rail when a drag starts: its left edge and width in logical units, and
     * the colour channel being dragged. A channel of -1 selects the wardrobe palette rail instead
     * of an HSB channel.
     */
    private float railX, railWidth;
    private int railChannel;
    private static final int SEARCH_LIMIT = 128;
    private static final int ESC = 1, ENTER = 28, PAD_ENTER = 156;

    /**
     * MODULES is the card grid and CATEGORIES the row list reached from the plain header. SETTINGS
     * shows one module, or the wardrobe for the module named Cosmetics. The remaining pages are
     * reached from rail or footer links.
     */
    private enum Page { MODULES, CATEGORIES, SETTINGS, INTERFACE, VIDEO, PROFILES, ACCOUNTS }

    private ProfilesPage profiles;
    private final AccountsPage accountsPage = new AccountsPage();

    private final ScreenFactory screens;
    private final RenderBackend renderer;
    /**
     * The list is read again each time the catalog is rebuilt and whenever the interface widgets
     * are assembled. A changed module list therefore only appears after invalidateCatalog, open or
     * catalogChanged.
     */
    private final Supplier<? extends List<? extends MenuModule>> modules;
    /**
     * Built lazily from the module list. filteredCatalog caches the filtered result for one query,
     * category and settings-search flag, and is also cleared whenever a filter mode or favourite
     * changes, because those affect the result without being part of its key.
     */
    private Catalog catalog;
    private FilteredCatalog filteredCatalog;
    private final HudEditor editor;
    private final Supplier<List<HudPlacement>> placements;
    private final WardrobeView wardrobe;

    public void accounts(GameAccounts accounts) { accountsPage.bind(accounts); }
    private final WardrobeSurface wardrobeSurface = new WardrobeSurface();
    private boolean wardrobeSettings;
    private boolean editingLayout;
    private boolean returnToMenu;
    public void localCosmetics(LocalCosmeticStore store) { wardrobeSurface.localStore(store); }
    private final FrameMotion gridAnimations = new FrameMotion();
    /**
     * Clickable regions from the most recent frame, in logical coordinates and in the order they
     * were added. A press runs the first region that contains the point, so regions added earlier
     * win over ones added later beneath them. Clearing the list after a state change keeps stale
     * actions from firing until the next draw rebuilds it.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Pressing this key closes the menu, except when it equals ESC, which has its own handling.
     * loadGui and menuKeyChanged replace it.
     */
    private int menuKey = 54;
    public UiTheme menuTheme() { return theme; }
    private UiTheme theme = UiTheme.MODERN;
    private int onAccent = 0xff101010;
    private boolean classic;
    private final InterfaceStyle style = new InterfaceStyle();
    private final InterfaceScale interfaceScale = new InterfaceScale();
    private final MenuSetting<Double> interfaceScaleSetting;
    private final ModuleFilters moduleFilters = new ModuleFilters();
    private final MenuSetting<Integer> accentSetting;
    private final Runnable savePreferences;
    private final DeveloperSettings developer = new DeveloperSettings();
    /**
     * Physical pixels per logical unit, recomputed each frame. Pointer and scroll positions are
     * divided by it, and carets and the saved window position are multiplied by it.
     */
    private float drawScale = 1f;
    private final TextClipboard clipboard;
    private final SettingsPanel settingsPanel;
    private final TextBuffer search;
    private boolean searching;
    private boolean categoriesOpen;

    private TextEditor.Caret caret;
    /**
     * Scroll position of the module grid, kept apart from offset so that returning from another
     * page restores where the grid was. offset is the live scroll of the page on screen, and
     * maxOffset is that page's limit from the last draw.
     */
    private float listOffset;

    /**
     * Precedence: an open HUD layout editor wins first. Next come key capture or text entry inside
     * the module settings panel, then a key-binding setting edited here. Otherwise text mode is
     * reported only while the search box is focused, a non-key setting is being typed, or the
     * profiles page is naming a profile.
     */
    @Override public TextEditor.Mode editorMode() {
        if (editingLayout) return editor.capturingKey() ? TextEditor.Mode.BIND_CAPTURE : TextEditor.Mode.HUD_LAYOUT;
        if (moduleSettingsOpen()) {
            if (settingsPanel.capturingKey()) return TextEditor.Mode.BIND_CAPTURE;
            if (settingsPanel.editingText()) return TextEditor.Mode.TEXT;
        }
        if (editing != null && editing.kind == MenuSetting.Kind.KEY) return TextEditor.Mode.BIND_CAPTURE;
        return !searching && editing == null && (page != Page.PROFILES || !profiles.naming())
                ? TextEditor.Mode.NONE : TextEditor.Mode.TEXT;
    }

    /**
     * The settings panel reports its caret in logical units, so it is scaled here. The menu's own
     * caret is already scaled by setCaret and is reset at the start of every draw, so it exists
     * only when an input was drawn in the latest frame.
     */
    @Override public TextEditor.Caret caret() {
        if (moduleSettingsOpen() && settingsPanel.editingText()) {
            TextEditor.Caret logical = settingsPanel.caret();
            return logical == null ? null : new TextEditor.Caret(logical.x * drawScale,
                                                                  logical.y * drawScale,
                                                                  logical.height * drawScale);
        }
        return editorMode() == TextEditor.Mode.TEXT ? caret : null;
    }

    private void setCaret(float x, float y, float height) {
        caret = new TextEditor.Caret(x * drawScale, y * drawScale, height * drawScale);
    }

    /**
     * Holds the rows of the current page. These are the selected module's settings, or the
     * interface widgets on the INTERFACE page, and the list is empty otherwise.
     */
    private List<MenuSetting<?>> settings = Collections.emptyList();
    /**
     * settingsParent remembers which page a module was opened from, so backPage can return there.
     */
    private Page page = Page.MODULES, settingsParent = Page.MODULES;
    private String category;
    private MenuModule selected;
    /**
     * editing is the setting whose value is being typed or bound, with its text in buffer. sliding
     * is the setting whose rail is being dragged. invalid marks a rejected commit and is cleared
     * as soon as the typed text changes.
     */
    private MenuSetting<?> editing, sliding;
    private TextBuffer buffer;
    private boolean invalid;

    /**
     * The window rectangle and viewport are in logical units. lastScale, viewportWidth,
     * viewportHeight and layoutClassic keep the previous frame's values so draw can tell when the
     * window must be re-anchored.
     */
    private float left, top, width, height, offset, maxOffset;
    private float viewportWidth, viewportHeight;
    private float lastScale, dragX, dragY;
    private boolean positioned, draggingWindow, layoutClassic;
    private ClickGuiShell.Resize windowResize;
    private final IntPredicate keyDown;
    private final PreviewRotation previewRotation = new PreviewRotation();
    /**
     * savedX and savedY hold the window position in physical pixels, and savedWidth and
     * savedHeight its size, as loaded or last resized; each is -1 when nothing is stored. bodyTop
     * and bodyBottom bound the scrollable area of the current page and clip hits and carets.
     * pointerX is the last pointer x in logical units.
     */
    private float wardrobeYaw, pointerX, savedX = -1f, savedY = -1f,
                  savedWidth = -1f, savedHeight = -1f, bodyTop, bodyBottom;
    private int rowIndex;

    /**
     * These constructors fill in the missing pieces. Omitted values become no HUD editor, an empty
     * placement list, no wardrobe, no accent setting, a save callback that does nothing and a
     * key-state test that always answers false.
     */
    public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
                            Supplier<? extends List<? extends MenuModule>> modules) {
        this(screens, renderer, modules, null, Collections::emptyList);
    }

    public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
                            Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
                            Supplier<List<HudPlacement>> placements) {
        this(screens, renderer, modules, editor, placements, null);
    }

    public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
                            Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
                            Supplier<List<HudPlacement>> placements, WardrobeView wardrobe) {
        this(screens, renderer, modules, editor, placements, wardrobe, null, () -> {});
    }

    public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
                            Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
                            Supplier<List<HudPlacement>> placements, WardrobeView wardrobe,
                            MenuSetting<Integer> accentSetting, Runnable savePreferences) {
        this(screens, renderer, modules, editor, placements, wardrobe, accentSetting,
                savePreferences, key -> false);
    }

    public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
                            Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
                            Supplier<List<HudPlacement>> placements, WardrobeView wardrobe,
                            MenuSetting<Integer> accentSetting, Runnable savePreferences,
                            IntPredicate keyDown) {
        // The interface scale setting copies the range and step of interfaceScale.percent and
        // saves preferences on every change, so scale edits persist without a separate save call.
        this.accentSetting = accentSetting;
        this.savePreferences = savePreferences;
        this.interfaceScaleSetting = MenuSetting.number("Interface Scale",
                interfaceScale.percent.getMin(), interfaceScale.percent.getMax(),
                interfaceScale.percent.getStep(), interfaceScale.percent::get, value -> {
                    interfaceScale.percent.set(value);
                    savePreferences.run();
                });
        this.keyDown = keyDown;
        this.wardrobe = wardrobe;
        this.editor = editor;
        this.placements = placements;
        this.screens = screens;
        // A clipboard is only available when the screen factory also implements TextClipboard;
        // otherwise null is handed to the search and settings text buffers.
        clipboard = screens instanceof TextClipboard scopedClipboard
                ? scopedClipboard : null;
        search = new TextBuffer("", SEARCH_LIMIT, false, clipboard);
        settingsPanel = new SettingsPanel(clipboard, () -> {});
        this.renderer = renderer;
        this.modules = modules;
    }

    /**
     * Returns false when the host cannot show this screen kind. The catalog is dropped only when
     * the screen is not already current, so opening the menu rereads the module list, while a
     * repeated call on an open menu changes nothing.
     */
    public boolean open() {
        if (!screens.supports(KIND)) return false;
        if (!screens.isCurrent(KIND)) { invalidateCatalog(); screens.open(KIND); }
        return true;
    }

    /**
     * The profiles flag decides whether a Profiles link is offered, which is why setProfiles
     * invalidates the catalog.
     */
    private Catalog catalog() {
        if (catalog == null) catalog = new Catalog(modules.get(), profiles != null);
        return catalog;
    }

    private void invalidateCatalog() { catalog = null; filteredCatalog = null; }

    /**
     * Rebuilds only when the query, category or settings-search flag differ from the cached
     * result. The query arrives trimmed and lower-cased from drawLayout. Modules with dedicated
     * pages, and modules outside the chosen category, are skipped before the mode and name filters
     * run. The category is compared ignoring case because saveGui stores it in upper case.
     */
    private FilteredCatalog filter(Catalog catalog, String query) {
        boolean searchSettings = moduleFilters.searchSettings.isOn();
        if (filteredCatalog == null || !filteredCatalog.query.equals(query)
                || !Objects.equals(filteredCatalog.category, category)
                || filteredCatalog.searchSettings != searchSettings) {
            List<MenuModule> candidates = new ArrayList<>();
            List<MenuModule> matching = new ArrayList<>();
            for (MenuModule module : catalog.modules) {
                if (MenuRail.Link.dedicatedModule(module.name())
                        || category != null && !category.equalsIgnoreCase(module.category())) continue;
                // The enabled flag passed to the filter is true only in ENABLED mode, and only for
                // a module that is both available and switched on. In every other mode it is false
                // whatever the module's state.
                boolean enabled = moduleFilters.mode() == ModuleFilters.Mode.ENABLED
                        && module.unavailableReason() == null && module.enabled();
                if (!moduleFilters.matches(module.name(), enabled)) continue;
                // Settings are searched only with settings search on and a non-empty query. In
                // that case every module passing the filters becomes a candidate, even one whose
                // name does not match.
                if (searchSettings && !query.isEmpty()) candidates.add(module);
                if (module.name().toLowerCase(Locale.ROOT).contains(query)
                        || (searchSettings && module.description().toLowerCase(Locale.ROOT).contains(query)))
                    matching.add(module);
            }
            List<ModuleSearch.Match<MenuModule>> settings = searchSettings
                    ? ModuleSearch.settings(query, candidates, MenuModule::name,
                            MenuModule::settingDefinitions, MenuModule::settingVisible)
                    : Collections.emptyList();
            filteredCatalog = new FilteredCatalog(query, category, searchSettings,
                    matching, settings);
        }
        return filteredCatalog;
    }

    /**
     * Snapshot of the module list with name lookup, the ordered filter entries, the available
     * video groups and the rail links. It is rebuilt whole whenever it is invalidated.
     */
    private static final class Catalog {
        final List<MenuModule> modules;
        final Map<String, MenuModule> byName = new LinkedHashMap<>();
        final List<String> filters;
        final Map<VideoGroup, List<MenuModule>> video;
        final List<MenuRail.Link> links;

        Catalog(List<? extends MenuModule> modules, boolean profiles) {
            this.modules = new ArrayList<>(modules);
            Set<String> categories = new LinkedHashSet<>();
            for (MenuModule module : this.modules) {
                byName.put(module.name(), module);
                if (!MenuRail.Link.dedicatedModule(module.name()))
                    categories.add(module.category());
            }
            // Example: modules in Render, Custom and Combat yield [null, Combat, Render, Custom,
            // then the Enabled and Favorites mode labels]. The LinkedHashSet keeps the first
            // position of each name and drops the repeats that addAll would add.
            Set<String> ordered = new LinkedHashSet<>();
            // The null entry stands for "All categories" and always comes first.
            ordered.add(null);
            for (String name : CLASSIC_CATEGORIES)
                if (categories.contains(name)) ordered.add(name);
            ordered.addAll(categories);
            ordered.add(ModuleFilters.Mode.ENABLED.label);
            ordered.add(ModuleFilters.Mode.FAVORITES.label);
            filters = new ArrayList<>(ordered);
            // Lookup goes through byName, so only modules present in this snapshot can fill a
            // video group.
            video = VideoGroup.available(byName::get);
            links = MenuRail.Link.available(!video.isEmpty(), byName.containsKey("Cosmetics"),
                    byName.containsKey("Emotes"), profiles);
        }
    }

    private static final class FilteredCatalog {
        final String query;
        final String category;
        final boolean searchSettings;
        final List<MenuModule> modules;
        final List<ModuleSearch.Match<MenuModule>> settings;

        FilteredCatalog(String query, String category, boolean searchSettings,
                        List<MenuModule> modules, List<ModuleSearch.Match<MenuModule>> settings) {
            this.query = query;
            this.category = category;
            this.searchSettings = searchSettings;
            this.modules = modules;
            this.settings = settings;
        }
    }

    /**
     * Every value is type-checked. Missing or mistyped entries fall back to -1 for window
     * geometry, 0 for yaw and scroll, the default menu key, an empty search and no category.
     * Placement is marked unpositioned so the next draw recomputes the window from the saved
     * values, and any drag, resize or preview rotation in progress is abandoned.
     */
    @Override public void loadGui(Map<String, Object> gui) {
        moduleFilters.load(gui);
        interfaceScale.load(gui);
        filteredCatalog = null;
        Object px = gui.get("x"), py = gui.get("y");
        savedX = px instanceof Number n ? n.floatValue() : -1f;
        savedY = py instanceof Number n ? n.floatValue() : -1f;
        savedWidth = gui.get("width") instanceof Number n ? n.floatValue() : -1f;
        savedHeight = gui.get("height") instanceof Number n ? n.floatValue() : -1f;
        wardrobeYaw = PreviewRotation.normalize(
                gui.get("wardrobeYaw") instanceof Number n ? n.floatValue() : 0f);
        positioned = draggingWindow = false;
        windowResize = null;
        previewRotation.cancel();
        Object key = gui.get("menuKey");
        menuKey = key instanceof Number n ? n.intValue() : 54;
        Object savedSearch = gui.get("search");
        search.reset(savedSearch instanceof String s ? s : "");
        Object scroll = gui.get("listScroll");
        float pixels = scroll instanceof Number n ? n.floatValue() : 0f;
        // A non-finite stored scroll becomes 0 and a negative one is clamped to 0. The live offset
        // starts from the same value.
        listOffset = Float.isFinite(pixels) ? Math.max(0f, pixels) : 0f;
        offset = listOffset;
        style.model.reopenModuleSettings.fromJson(gui.get("reopenModuleSettings"));
        style.load(gui.get("style"));
        classic = style.model.isClassic();
        // onAccent returns to its default until the host reports the accent colours through
        // accentChanged.
        onAccent = 0xff101010;
        theme = style.theme(-11015681);
        Object stored = gui.get("category");
        // An empty string means no category, matching what saveGui writes for null.
        category = stored instanceof String s && !s.isEmpty() ? s : null;
    }

    /**
     * Keeps every theme field except the accent. onAccent is the colour drawn on accent-coloured
     * switches.
     */
    @Override public void accentChanged(int accent, int onAccent) {
        this.onAccent = onAccent;
        theme = new UiTheme(theme.scrim, theme.window, theme.tile, theme.border,
                theme.windowRadius, theme.tileRadius, accent);
    }

    /**
     * Position is written in physical pixels once the window has been placed: left 100 at scale
     * 1.5 is stored as 150. Before placement the loaded values pass through unchanged. The grid's
     * scroll is the live offset while the grid is shown, and the remembered listOffset otherwise.
     */
    @Override public void saveGui(Map<String, Object> gui) {
        moduleFilters.save(gui);
        interfaceScale.save(gui);
        style.save(gui);
        gui.put("reopenModuleSettings", style.model.reopenModuleSettings.get());
        gui.put("x", (double) (positioned ? left * drawScale : savedX));
        gui.put("y", (double) (positioned ? top * drawScale : savedY));
        gui.put("width", (double) savedWidth);
        gui.put("height", (double) savedHeight);
        gui.put("wardrobeYaw", (double) wardrobeYaw);
        gui.put("search", search.value());
        gui.put("listScroll", (double) (page == Page.MODULES ? offset : listOffset));
        // Stored in upper case; every reader compares categories ignoring case.
        gui.put("category", category == null ? "" : category.toUpperCase(Locale.ROOT));
    }

    @Override public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
        if (kind != KIND || !screens.isCurrent(KIND)) return;
        // While HUD layout editing is active, the editor replaces the menu completely and is given
        // the current placements and interface scale.
        if (editingLayout)
            editor.render(canvas, frame, placements.get(), mouseX, mouseY, interfaceScale.factor());
        else
            draw(canvas, frame.pixelWidth(), frame.pixelHeight(), mouseX, mouseY, frame);
    }

    @Override public void menuKeyChanged(int key) { menuKey = key; }

    @Override public void editHud() { openHudEditor(false); }

    /**
     * returnToMenu decides where ESC or the menu key leads afterwards: back to the menu, or
     * closing the screen. From the menu with a module selected, the editor focuses the module's
     * first visible HUD part, or its first part when none is visible. Window drag, resize and
     * preview rotation are cancelled so they don't resume when the menu returns.
     */
    private void openHudEditor(boolean returnToMenu) {
        if (editor == null) return;
        settingsPanel.clearInteraction();
        editor.close();
        if (returnToMenu && selected != null) {
            List<HudPlacement> parts = selected.hudParts();
            if (!parts.isEmpty()) editor.focus(parts.stream().filter(HudPlacement::visible)
                    .findFirst().orElse(parts.get(0)));
        }
        draggingWindow = false;
        windowResize = null;
        previewRotation.cancel();
        this.returnToMenu = returnToMenu;
        editingLayout = true;
    }

    @Override public boolean editingHud() { return editingLayout; }

    /**
     * Invalidates the catalog so the Profiles link appears on the next draw.
     */
    public void setProfiles(NamedProfiles store) {
        profiles = new ProfilesPage(store, clipboard);
        invalidateCatalog();
    }
    public void setManualSaveListener(BooleanSupplier saver) { developer.saver(saver); }

    @Override public void key(ScreenKind kind, int key, boolean pressed, boolean repeat) {
        key(kind, key, pressed, repeat, 0);
    }

    /**
     * During layout editing only presses count, and a key capture in the editor receives every
     * key. Otherwise a non-repeated ESC or menu key leaves the editor. It returns to the menu with
     * preferences saved when opened from the menu, and closes the screen otherwise. Other keys go
     * to the editor, and repeats of ESC or the menu key are ignored.
     */
    @Override public void key(ScreenKind kind, int key, boolean pressed,
                              boolean repeat, int modifiers) {
        if (kind != KIND) return;
        if (editingLayout) {
            if (!pressed || !screens.isCurrent(KIND)) return;
            if (editor.capturingKey())
                editor.captureKey(key, menuKey, repeat);
            else if ((key == ESC || key == menuKey) && !repeat) {
                editor.close();
                if (returnToMenu) { editingLayout = false; savePreferences.run(); }
                else screens.closeIfCurrent(KIND);
            } else if (key != ESC && key != menuKey) editor.key(key);
            return;
        }
        key(key, pressed, repeat, modifiers);
    }

    @Override public void text(ScreenKind kind, int cp) {
        if (kind == KIND && !editingLayout) text(cp);
    }

    @Override public void scroll(ScreenKind kind, float mouseX, float mouseY, double clicks) {
        if (kind != KIND) return;
        // Wheel input goes to the HUD editor during layout editing, while the editor is dragging a
        // HUD part, or while the pointer is outside the menu window. This lets HUD items behind
        // the window be adjusted.
        if (editingLayout || editor != null && (editor.dragging() || !insideWindow(mouseX, mouseY)))
            editor.scroll(mouseX, mouseY, clicks);
        else scroll(mouseX, mouseY, clicks);
    }

    @Override public void pointer(ScreenKind kind, float mouseX, float mouseY,
                                  int button, boolean pressed) {
        if (kind != KIND || !screens.isCurrent(KIND)) return;
        if (editingLayout) { editor.pointer(mouseX, mouseY, button, pressed); return; }
        // Unless the menu already owns a gesture, the editor's drag layer sees events first. It
        // gets releases and presses outside the window; if it takes one, or a HUD drag is in
        // progress, the menu never sees the event.
        if (editor != null && !draggingWindow && windowResize == null
                && !previewRotation.dragging() && !settingsPanel.capturingKey()
                && !settingsPanel.dragging()) {
            if ((!pressed || !insideWindow(mouseX, mouseY))
                    && editor.dragPointer(mouseX, mouseY, button, pressed))
                return;
            if (editor.dragging()) return;
        }
        pointer(mouseX, mouseY, button, pressed);
    }

    @Override public void screen(ScreenKind kind, Frame frame, float mouseX, float mouseY) {
        if (kind != KIND || !screens.isCurrent(KIND)) return;
        // The frame is built around the renderer, and drawing then goes through the same path as
        // draw with a screen kind.
        UiFrame.draw(renderer, frame, ui -> draw(kind, ui.canvas, frame, mouseX, mouseY));
    }

    @Override public void hud(Frame frame) {}
    /**
     * Hit targets and the settings panel's targets may depend on measurements from the old
     * resources, so both are discarded and the wardrobe preview is released.
     */
    @Override public void resourcesReloaded() { hits.clear(); settingsPanel.invalidateTargets(); release(); }
    @Override public void release() { if (wardrobe != null) wardrobe.release(); }
    @Override public void tick() { if (profiles != null) profiles.tick(); }
    public void finishProfiles() { if (profiles != null) profiles.finish(); }

    public void draw(Canvas c, int pixelsWide, int pixelsHigh, float mouseX, float mouseY) {
        draw(c, pixelsWide, pixelsHigh, mouseX, mouseY, null);
    }

    private void draw(Canvas c, int pixelsWide, int pixelsHigh, float mouseX, float mouseY, Frame gameFrame) {
        // caret and hits are reset before anything else, so nothing from the previous frame
        // survives even when the method returns early.
        caret = null;
        hits.clear();
        if (pixelsWide <= 0 || pixelsHigh <= 0) return;
        // While a scale slider is dragged on the interface page, drawScale is frozen. The rail
        // position was captured in logical units, and rescaling mid-drag would move it under the
        // pointer.
        boolean changingScale = page == Page.INTERFACE && sliding != null
                && ("ClickGUI scale".equals(sliding.name) || "Interface Scale".equals(sliding.name));
        if (!changingScale)
            drawScale = ClickGuiShell.scale(pixelsWide, pixelsHigh, classic,
                    style.model.autoScale.isOn(), style.model.scale.getFloat(), interfaceScale.factor());
        float logicalWidth = pixelsWide / drawScale, logicalHeight = pixelsHigh / drawScale;
        float oldWidth = width, oldHeight = height;
        // Size is recomputed every frame from savedWidth and savedHeight, with 360 by 228 passed
        // as the minimums. A resize therefore only lasts because resizeWindow writes the saved
        // values.
        width = ClickGuiShell.dimension(savedWidth,
                ClickGuiShell.width(logicalWidth, classic), logicalWidth, 360f);
        height = ClickGuiShell.dimension(savedHeight,
                ClickGuiShell.height(logicalHeight), logicalHeight, 228f);
        // The first frame after loading or a reset converts the saved physical position using the
        // current scale.
        if (!positioned) {
            left = ClickGuiShell.initialPosition(savedX, width, logicalWidth, drawScale);
            top = ClickGuiShell.initialPosition(savedY, height, logicalHeight, drawScale);
            positioned = true;
        } else if (layoutClassic != classic || viewportWidth != logicalWidth
                || viewportHeight != logicalHeight || lastScale != drawScale) {
            // On a classic/modern switch the window centre stays at the same physical spot. The
            // old centre in pixels is (left + oldWidth/2) * lastScale; dividing by the new scale
            // gives the logical centre, and half the new width is then subtracted.
            if (layoutClassic != classic) {
                left = (left + oldWidth / 2f) * lastScale / drawScale - width / 2f;
                top = (top + oldHeight / 2f) * lastScale / drawScale - height / 2f;
            } else {
                // On a viewport or scale change the window moves by half the viewport growth minus
                // half its own growth. This keeps its centre the same distance from the viewport
                // centre. Example: viewport widens 800 to 1000 with an unchanged window width, so
                // left grows by 100.
                left += (logicalWidth - viewportWidth - width + oldWidth) / 2f;
                top += (logicalHeight - viewportHeight - height + oldHeight) / 2f;
            }
            // The drag anchor and resize edge refer to the old layout, so any drag or resize is
            // dropped.
            draggingWindow = false;
            windowResize = null;
        }
        layoutClassic = classic;
        viewportWidth = logicalWidth;
        viewportHeight = logicalHeight;
        lastScale = drawScale;
        // Drag and resize follow the pointer every frame, not only when pointer events arrive.
        if (draggingWindow) moveWindow(mouseX / drawScale, mouseY / drawScale);
        if (windowResize != null) resizeWindow(mouseX / drawScale, mouseY / drawScale);
        // Clamps the window into the viewport. A window larger than the viewport is pinned to 0 on
        // that axis.
        left = Math.max(0f, Math.min(left, Math.max(0f, logicalWidth - width)));
        top = Math.max(0f, Math.min(top, Math.max(0f, logicalHeight - height)));
        // A window too small for its header is not drawn at all, leaving no hits for this frame.
        if (width <= 20f || height <= HEADER) return;
        c.rect(0, 0, pixelsWide, pixelsHigh, theme.scrim);
        // The HUD drag layer is drawn under the menu in physical coordinates. While a HUD part is
        // being dragged, the pointer is moved to negative infinity so nothing in the menu shows
        // hover.
        if (editor != null && gameFrame != null) {
            editor.renderDragLayer(c, gameFrame, placements.get(), mouseX, mouseY,
                    !insideWindow(mouseX, mouseY), classic, 1f);
            if (editor.dragging()) mouseX = mouseY = Float.NEGATIVE_INFINITY;
        }
        // At scale 1 the transform is skipped and physical and logical coordinates coincide.
        if (drawScale == 1f) {
            drawLayout(c, pixelsWide, pixelsHigh, mouseX, mouseY);
            return;
        }
        c.pushTransform(0, 0, drawScale, drawScale, 0);
        try { drawLayout(c, logicalWidth, logicalHeight, mouseX / drawScale, mouseY / drawScale); }
        finally { c.popTransform(); }
    }

    /**
     * Converts the physical pointer to logical units before comparing it with the window, which is
     * stored in logical units.
     */
    private boolean insideWindow(float mouseX, float mouseY) {
        float logicalX = mouseX / drawScale, logicalY = mouseY / drawScale;
        return logicalX >= left && logicalX < left + width
                && logicalY >= top && logicalY < top + height;
    }

    /**
     * All coordinates here are logical. Pages are tried in a fixed order: accounts, video,
     * wardrobe, then the settings-style pages, and finally the module grid or category list.
     * Preview rotation and slider drags are advanced first, so the value shown this frame already
     * reflects the pointer.
     */
    private void drawLayout(Canvas c, float pixelsWide, float pixelsHigh, float mouseX, float mouseY) {
        if (previewRotation.dragging()) wardrobeYaw = previewRotation.move(mouseX);
        if (wardrobe != null) wardrobe.yaw(wardrobeYaw);
        if (sliding != null) moveSlider(mouseX);
        ClickGuiShell.window(c, style.model, left, top, width, height);
        // Two short bars drawn in the bottom-right corner of the window.
        c.rect(left + width - 12f, top + height - 4f, 8f, 2f, 0xffaaaaaa);
        c.rect(left + width - 4f, top + height - 12f, 2f, 8f, 0xffaaaaaa);
        Catalog catalog = catalog();
        String query = search.value().trim().toLowerCase(Locale.ROOT);
        Map<VideoGroup, List<MenuModule>> videoGroups = catalog.video;
        boolean hasVideo = !videoGroups.isEmpty();
        UiFrame frame = new UiFrame(c, (int) Math.ceil(pixelsWide), (int) Math.ceil(pixelsHigh));
        if (page == Page.ACCOUNTS) {
            PixelRect area = new PixelRect(left, top, width, height);
            frame.clipped(area, () -> accountsPage.draw(frame, theme, area,
                    (r, action) -> addHit(r.x, r.y, r.x + r.width, r.y + r.height,
                            b -> { if (b == 0) action.run(); }),
                    () -> navigate(Page.MODULES)));
            return;
        }
        if (page == Page.VIDEO) {
            if (hasVideo) {
                float pointerY = mouseY;
                frame.clipped(new PixelRect(left, top, width, height),
                        () -> drawVideo(frame, videoGroups, mouseX, pointerY));
                return;
            }
            // When no video group exists, the page falls back to MODULES and drawing continues
            // into the grid in the same frame.
            navigate(Page.MODULES);
        }
        if (wardrobeOpen()) {
            float pointerY = mouseY;
            frame.clipped(new PixelRect(left, top, width, height),
                    () -> drawWardrobe(frame, mouseX, pointerY));
            return;
        }
        if (page == Page.SETTINGS || page == Page.INTERFACE || page == Page.PROFILES) {
            float pointerY = mouseY;
            frame.clipped(new PixelRect(left, top, width, height),
                    () -> drawDetails(frame, mouseX, pointerY));
            return;
        }

        boolean gridHeader = page == Page.MODULES;
        FilteredCatalog filtered = gridHeader ? filter(catalog, query) : null;
        float inset = Math.min(20f, width / 8f), gridWidth = width - 2f * inset;
        // gridHeight feeds only the rail-fit test below. The classic layout reserves the header
        // plus 48, and the modern layout 94 plus 42.
        float gridHeight = height - (classic ? HEADER + 48 : 94 + 42);
        boolean rail = gridHeader && MenuRail.fits(gridWidth, gridHeight,
                370f, catalog.filters.size(), catalog.links.size());
        // With the side rail every filter is already visible, so the dropdown is closed.
        if (rail) categoriesOpen = false;
        // A local copy of top is used from here on.
        float top = this.top;
        bodyTop = top + HEADER;
        bodyBottom = top + height;
        if (gridHeader) {
            bodyBottom -= inset;
            c.pushClip(left, top, width, height);
            try {
                // The header draws its controls and returns where the body begins. Classic styling
                // only gets its own header when the rail fits.
                bodyTop = classic && rail ? drawClassicHeader(frame, mouseX, mouseY)
                        : drawModernHeader(frame, rail, mouseX, mouseY);
                // Without a rail, the links are drawn in a footer inside the body, and the footer
                // returns the body's new bottom.
                if (!rail) {
                    PixelRect body = new PixelRect(left + inset, bodyTop,
                            gridWidth, bodyBottom - bodyTop);
                    bodyBottom = MenuRail.footer(frame, theme, body, catalog.links,
                                    (bounds, link) -> menuLink(catalog, bounds, link),
                                    mouseX, mouseY, 1f);
                }
            } finally { c.popClip(); }
        } else drawStandardHeader(c);
        if (bodyTop >= bodyBottom) return;
        // The category list is the only non-grid page that reaches this point. Its rows are the
        // filters plus one "Edit HUD layout" row when an editor exists. Example: 9 filters and the
        // edit row are 420 units tall, so a 300-unit body gives maxOffset 120.
        if (!gridHeader) {
            int count = catalog.filters.size() + (editor == null ? 0 : 1);
            maxOffset = Math.max(0f, count * (float) ROW - (bodyBottom - bodyTop));
            offset = Math.min(offset, maxOffset);
        }
        // rowIndex restarts every frame so nextRow lays rows out from the top of the body.
        rowIndex = 0;
        float dropdownMouseY = mouseY;
        // The pointer y becomes NaN outside the body, so no row or card shows hover there. The
        // dropdown keeps the real y because it is drawn over the header as well.
        if (mouseX < left || mouseX >= left + width || mouseY < bodyTop || mouseY >= bodyBottom)
            mouseY = Float.NaN;
        c.pushClip(left, bodyTop, width, bodyBottom - bodyTop);
        try {
            if (page == Page.CATEGORIES) {
                if (editor != null) {
                    float y = nextRow(c, mouseY);
                    if (!Float.isNaN(y)) {
                        label(c, "Edit HUD layout", left + 10, y + 10, width - 20, theme.accent);
                        rowHit(left, left + width, y, b -> {
                            if (b == 0) openHudEditor(true);
                        });
                    }
                }
                // Named mode entries are skipped in this loop and drawn after it, so they always
                // come last.
                for (String item : catalog.filters) {
                    if (ModuleFilters.named(item) == null) categoryRow(c, item, mouseY);
                }
                categoryRow(c, ModuleFilters.Mode.ENABLED.label, mouseY);
                categoryRow(c, ModuleFilters.Mode.FAVORITES.label, mouseY);
            } else if (gridHeader) {
                gridAnimations.update();
                // Adapts MenuModule to the grid. Toggling a favourite invalidates the filter cache
                // and saves, since favourites can be a filter. Toggling a module invalidates the
                // cache only in ENABLED mode, the only mode whose result depends on module state.
                ModuleGrid.Model<MenuModule> model = new ModuleGrid.Model<>() {
                    public String name(MenuModule m) { return m.name(); }
                    public String glyph(MenuModule m) { return ClassicCardIcons.glyph(m.name(), m.category()); }
                    public boolean enabled(MenuModule m) { return m.enabled(); }
                    public String category(MenuModule m) { return m.category(); }
                    public String unavailable(MenuModule m) { return m.unavailableReason(); }
                    @Override public boolean canFavorite() { return true; }
                    @Override public boolean favorite(MenuModule m) { return moduleFilters.favorite(m.name()); }
                    @Override public void toggleFavorite(MenuModule m) { moduleFilters.toggleFavorite(m.name()); filteredCatalog = null; hits.clear(); savePreferences.run(); }
                    public void toggle(MenuModule m) { m.setEnabled(!m.enabled()); if (moduleFilters.mode() == ModuleFilters.Mode.ENABLED) { filteredCatalog = null; hits.clear(); } }
                    public void settings(MenuModule m) { openSettings(m); }
                };
                PixelRect body = new PixelRect(left + inset, bodyTop, gridWidth, bodyBottom - bodyTop);
                // With room for it, the rail draws the filter list and links at one side and
                // returns the part of the body left for cards.
                if (rail) body = MenuRail.draw(frame, theme, body, "Browse modules", catalog.filters, this::activeFilter,
                        (b, filterItem) -> addHit(b.x, b.y, b.x + b.width, b.y + b.height, button -> { if (button == 0) selectFilter(filterItem); }),
                        catalog.links, (b, l) -> menuLink(catalog, b, l), mouseX, mouseY, 1f);
                // The grid reports its scroll limit here. The offset is clamped to it and
                // returned, so a shrinking result list never leaves the grid scrolled past its
                // end.
                ModuleGrid.Scroll scroll = (limit, dt) -> { maxOffset = limit; return offset = Math.min(offset, limit); };
                ModuleGrid.Hits actions = (x, y, w, h, primary, secondary) ->
                        addHit(x, y, x + w, y + h, b -> { if (b == 0) primary.run(); if (b == 1) secondary.run(); });
                // Cards get no hover while the category dropdown is open.
                float pointerX = categoriesOpen ? Float.NaN : mouseX;
                // When settings search found matches, a combined view lists modules and settings.
                // Choosing a setting opens its module and asks the panel to reveal that setting.
                if (!filtered.settings.isEmpty())
                    ModuleSearchView.draw(frame, theme, classic, onAccent, body,
                            filtered.modules, filtered.settings, model,
                            match -> { openSettings(match.module); settingsPanel.reveal(match.setting.key); },
                            scroll, actions,
                            gridAnimations.dt(), pointerX, mouseY, 1f);
                else ModuleGrid.draw(frame, theme, classic, onAccent, filtered.modules, model,
                        query.isEmpty(), body, gridAnimations, scroll, actions, pointerX, mouseY, 1f);
            }
        } finally { c.popClip(); }
        // Drawn last, over the grid. The dropdown clears hits first, so while it is open only its
        // own entries are clickable.
        if (gridHeader && categoriesOpen)
            frame.clipped(new PixelRect(left, top, width, height),
                    () -> drawCategoryDropdown(frame, catalog.filters, mouseX, dropdownMouseY));
    }

    /**
     * Adds a left-click hit for a rail or footer link. The Profiles link also opens the profiles
     * store, and the Cosmetics and Emotes links open their modules' settings.
     */
    private void menuLink(Catalog catalog, PixelRect bounds, MenuRail.Link link) {
        addHit(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, button -> {
            if (button != 0) return;
            switch (link) {
                case INTERFACE -> navigate(Page.INTERFACE);
                case PROFILES -> { navigate(Page.PROFILES); profiles.open(); }
                case ACCOUNTS -> navigate(Page.ACCOUNTS);
                case VIDEO -> navigate(Page.VIDEO);
                case COSMETICS, EMOTES -> openSettings(catalog.byName.get(link.label()));
            }
        });
    }

    /**
     * Lays the classic header out from the right. A close button comes first, then "Edit HUD" 82
     * units further left when an editor exists. The search box fits between the title and the
     * buttons and is at most 274 wide. The body starts 70 below the window top.
     */
    private float drawClassicHeader(UiFrame frame, float mx, float my) {
        Canvas c = frame.canvas;
        float start = left + 20, right = left + width - 20, y = top + 14;
        frame.textCenteredY(UiFont.TITLE, "Neutron", start + 34, top + 30, 0xffffffff);
        drawBrandMark(c, start, top + 18);
        classicButton(frame, "×", right - 32, y, 32, 32, false, mx, my, () -> screens.closeIfCurrent(KIND));
        float actionX = right - 32;
        if (editor != null) {
            actionX -= 82;
            classicButton(frame, "Edit HUD", actionX, y, 74, 32, false, mx, my, () -> openHudEditor(true));
        }
        float titleEnd = start + 34 + c.textWidth(UiFont.TITLE.face, UiFont.TITLE.size, "Neutron");
        float w = Math.min(274, actionX - titleEnd - 16);
        drawSearch(frame, actionX - w - 8, y, w);
        return top + 70;
    }

    /**
     * The title shortens with width: classic styling shows the brand name, windows 480 or wider
     * "Available mods", narrower ones "Modules". Without a rail, a filter button 148 wide sits
     * right of the search and toggles the dropdown. The body starts at row + 44, that is 116 below
     * the window top.
     */
    private float drawModernHeader(UiFrame frame, boolean rail, float mx, float my) {
        Canvas c = frame.canvas;
        float start = left + 20, right = left + width - 20, y = top + 14;
        String title = classic ? "Neutron" : width >= 480 ? "Available mods" : "Modules";
        frame.textCenteredY(UiFont.TITLE, title, start + 35, top + 30, 0xffffffff);
        drawBrandMark(c, start, top + 18);
        classicButton(frame, "×", right - 32, y, 32, 32, false, mx, my, () -> screens.closeIfCurrent(KIND));
        float editX = right - 114;
        if (editor != null) classicButton(frame, "Edit HUD", editX, y, 74, 32, false, mx, my, () -> openHudEditor(true));
        c.rect(start, top + 59, width - 40, 1, 0x14ffffff);
        float filterX = right - 148, row = top + 72;
        float limit = rail ? right : filterX - 9;
        drawSearch(frame, start, row, limit - start);
        if (!rail) {
            String filter = frame.ellipsis(UiFont.LABEL, moduleFilters.label(category), 118);
            classicButton(frame, filter + "  ▾", filterX, row, 148, 32, categoriesOpen, mx, my, () -> categoriesOpen = !categoriesOpen);
        }
        return row + 44;
    }

    /**
     * The dropdown is 24 units per entry plus 8 of padding, so 9 entries make a 224-unit panel. It
     * sits at top + 108, just under the filter button. A press outside it closes it through the
     * categoriesOpen branch in pointer.
     */
    private void drawCategoryDropdown(UiFrame frame, List<String> filters, float mx, float my) {
        hits.clear();
        float x = left + width - 168, y = top + 108;
        frame.canvas.rounded(x, y, 148, filters.size() * 24 + 8, 7, 0xff101010);
        frame.canvas.ring(x, y, 148, filters.size() * 24 + 8, 7, 1, 0x14ffffff);
        for (String item : filters) {
            classicButton(frame, item == null ? "All categories" : item, x + 4, y + 4, 140, 24,
                    activeFilter(item), mx, my, () -> selectFilter(item));
            y += 24;
        }
    }

    /**
     * A mode entry is active when that mode is current. The "All" entry is active only with no
     * category and mode ALL. A category entry matches the current category ignoring case.
     */
    private boolean activeFilter(String item) {
        ModuleFilters.Mode mode = ModuleFilters.named(item);
        if (mode != null) return moduleFilters.mode() == mode;
        return item == null ? category == null && moduleFilters.mode() == ModuleFilters.Mode.ALL
                : item.equalsIgnoreCase(category);
    }

    /**
     * Picking a mode entry toggles that mode; picking a category selects it, and picking "All"
     * also toggles mode ALL. Both scroll positions restart at 0 and the filter cache and hits are
     * dropped, since the grid's content changes.
     */
    private void selectFilter(String item) {
        ModuleFilters.Mode mode = ModuleFilters.named(item);
        if (mode != null) moduleFilters.toggleFilter(mode);
        else { category = item; if (item == null) moduleFilters.toggleFilter(ModuleFilters.Mode.ALL); }
        categoriesOpen = false;
        listOffset = offset = 0;
        filteredCatalog = null;
        hits.clear();
    }

    private void drawBrandMark(Canvas canvas, float x, float y) {
        float left = Math.round(x), top = Math.round(y);
        canvas.image("neutron/ui/atom-orbits.png", left, top, 24f, 24f, theme.accent);
        canvas.rounded(left + 10f, top + 10f, 4f, 4f, 999f, theme.accent);
    }

    /**
     * Does nothing without width. While focused, the box shows the editable buffer and caret;
     * otherwise it shows the value, or a hint when empty. A left click focuses it and any other
     * button unfocuses it, because searching is set to b == 0.
     */
    private void drawSearch(UiFrame frame, float x, float y, float w) {
        Canvas c = frame.canvas;
        if (w <= 0) return;
        c.rounded(x, y, w, 32, 6, classic ? theme.tile : 0xee202b36);
        c.ring(x, y, w, 32, 6, 1, searching ? theme.accent : classic ? theme.border : 0x14ffffff);
        c.image("neutron/ui/magnifier-ring.png", x + 9, y + 9, 13, 13, 0xffaaaaaa);
        frame.transformed(x + 19, y + 19, 1, 1, 45, () -> c.rounded(-1, -1, 5, 2, 1, 0xffaaaaaa));
        float textW = Math.max(0, w - 37), textX = x + 29;
        float line = c.lineHeight(UiFont.BODY.face, UiFont.BODY.size);
        float textY = y + (32 - line) / 2;
        if (searching && textW > 0) drawInput(c, search, null, textX, textY, textW, -1);
        else {
            String value = search.value().isEmpty() ? moduleFilters.searchHint(textW) : search.value();
            frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, value, textW),
                    textX, y + 16, search.value().isEmpty() ? 0xffaaaaaa : 0xffffffff);
        }
        addHit(x, y, x + w, y + 32, b -> searching = b == 0);
    }

    private void classicButton(UiFrame frame, String label, float x, float y, float w, float h,
                               boolean active, float mx, float my, Runnable click) {
        paintButton(frame, label, x, y, w, h, active, mx, my);
        addHit(x, y, x + w, y + h, b -> { if (b == 0) click.run(); });
    }

    /**
     * Classic styling skips the background unless the button is active or hovered; modern styling
     * always fills it. Labels are ellipsised to the width minus 10.
     */
    private void paintButton(UiFrame frame, String label, float x, float y, float w, float h,
                             boolean active, float mx, float my) {
        PixelRect rect = new PixelRect(x, y, w, h);
        if (active || !classic || rect.contains(mx, my))
            frame.canvas.rounded(x, y, w, h, 6,
                    active ? Theme.alpha(theme.accent, 0.14f)
                            : classic ? 0x0affffff : rect.contains(mx, my) ? 0xff202020 : 0xee202b36);
        frame.canvas.ring(x, y, w, h, 6, 1, active ? Theme.alpha(theme.accent, 0.55f) : 0x14ffffff);
        frame.centeredLabel(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, w - 10), rect,
                active ? theme.accent : rect.contains(mx, my) ? 0xffffffff
                        : classic ? 0xffaaaaaa : 0xffd2dbdf);
    }

    /**
     * Used only by the category list. The left 54% shows a heading, or the search input on the
     * grid. The right part offers a "Back" action, or the category dropdown label on the grid, and
     * clicking it navigates.
     */
    private void drawStandardHeader(Canvas c) {
        String heading = page == Page.INTERFACE ? "Interface" : page == Page.VIDEO ? "Video settings"
                : page == Page.SETTINGS ? selected.name()
                : page == Page.CATEGORIES ? "Categories"
                : search.value().isEmpty() && !searching ? "Search modules and settings" : search.value();
        String action = page == Page.MODULES
                ? (category == null ? "All categories" : category) + "  ▾" : "Back";
        if (page == Page.MODULES) addHit(left, top, split(), top + HEADER, b -> searching = b == 0);
        if (page == Page.MODULES && searching)
            drawInput(c, search, null, left + 10, top + 10, split() - left - 12, -1);
        else label(c, heading, left + 10, top + 10, width * .54f - 12, 0xffffffff);
        label(c, action, split(), top + 10, width * .46f - 8, theme.accent);
        addHit(split(), top, left + width, top + HEADER,
                b -> { if (b == 0) navigate(page == Page.MODULES ? Page.CATEGORIES : backPage()); });
    }

    private float split() { return left + width * .54f; }

    /**
     * Rows are laid out from bodyTop at ROW pitch and shifted up by the scroll offset.
     */
    private float rowY() { return bodyTop + ROW * rowIndex - offset; }

    /**
     * rowIndex advances even for rows that are off screen, so later rows keep their positions. NaN
     * means the row lies wholly outside the body; those rows get no tile and no hit.
     */
    private float nextRow(Canvas c, float mouseY) {
        float y = rowY();
        rowIndex++;
        if (y + ROW <= bodyTop || y >= bodyBottom) return Float.NaN;
        c.rounded(left + 4, y + 1, width - 8, ROW - 2, theme.tileRadius, theme.tile);
        c.ring(left + 4, y + 1, width - 8, ROW - 2, theme.tileRadius, 1,
                mouseY >= y && mouseY < y + ROW ? theme.accent : theme.border);
        return y;
    }

    /**
     * Choosing a category row applies the filter and returns to the grid.
     */
    private void categoryRow(Canvas c, String item, float mouseY) {
        float y = nextRow(c, mouseY);
        if (Float.isNaN(y)) return;
        label(c, item == null ? "All categories" : item, left + 10, y + 10, width - 20,
                activeFilter(item) ? theme.accent : 0xffffffff);
        rowHit(left, left + width, y, b -> {
            if (b == 0) { selectFilter(item); navigate(Page.MODULES); }
        });
    }

    /**
     * Records the page the module was opened from before navigating, so Back returns there.
     * wardrobeSettings is reset so Cosmetics opens on the wardrobe view, not its plain settings.
     */
    private void openSettings(MenuModule module) {
        settingsParent = page;
        wardrobeSettings = false;
        selected = module;
        navigate(Page.SETTINGS);
    }

    /**
     * Draws the video page: header buttons, group tabs, then scrollable module rows with switches.
     */
    private void drawVideo(UiFrame frame, Map<VideoGroup, List<MenuModule>> groups, float mx, float my) {
        Canvas c = frame.canvas;
        // videoGroup is null after arriving from the grid, or may name a group that no longer
        // exists; the first group is used instead. The caller guarantees at least one group.
        if (!groups.containsKey(videoGroup)) videoGroup = groups.keySet().iterator().next();
        float start = left + 20, closeX = left + width - 52, editX = closeX - 82;
        classicButton(frame, "‹  Back", start, top + 14, 72, 32, false, mx, my, () -> navigate(Page.MODULES));
        classicButton(frame, "×", closeX, top + 14, 32, 32, false, mx, my, () -> screens.closeIfCurrent(KIND));
        if (editor != null) classicButton(frame, "Edit HUD", editX, top + 14, 74, 32, false, mx, my, () -> openHudEditor(true));
        float titleX = start + 86;
        // The title falls back to "Video" when "Video settings" would not fit before the Edit HUD
        // button.
        String title = c.textWidth(UiFont.TITLE.face, UiFont.TITLE.size, "Video settings") <= editX - titleX - 8
                ? "Video settings" : "Video";
        frame.text(UiFont.TITLE, title, titleX, top + 15, 0xffffffff);
        gridAnimations.update();
        VideoPage.Controls<VideoGroup, MenuModule> controls = new VideoPage.Controls<>() {
            public void tab(VideoGroup group, PixelRect b, boolean active) {
                classicButton(frame, group.label, b.x, b.y, b.width, b.height, active, mx, my, () -> {
                    // Switching tabs resets the scroll and drops hits, because the rows change.
                    videoGroup = group;
                    offset = 0;
                    hits.clear();
                });
            }

            public void plate(MenuModule module, PixelRect b, boolean hovered) {
                float radius = classic ? theme.tileRadius : 6;
                c.rounded(b.x, b.y, b.width, b.height, radius,
                        classic ? theme.tile : 0xff202020);
                c.ring(b.x, b.y, b.width, b.height, radius, 1,
                        classic ? theme.border : 0x14ffffff);
                if (hovered) c.rounded(b.x, b.y, b.width, b.height, radius, 0x0affffff);
            }

            public String name(MenuModule module) { return module.name(); }

            public String description(MenuModule module) {
                String reason = module.unavailableReason();
                return reason == null ? module.description() : reason;
            }

            public String icon(MenuModule module) {
                return ClassicCardIcons.glyph(module.name(), module.category());
            }

            public void toggle(MenuModule module, PixelRect b) {
                // Unavailable modules get no switch at all.
                if (module.unavailableReason() != null) return;
                float amount = gridAnimations.approach("video:" + module.name(),
                        module.enabled() ? 1f : 0f, 18f);
                ModuleGrid.drawSwitch(c, theme, classic,
                        onAccent, b.x, b.y, amount, 1f);
            }

            // The switch hit is added before the row hit, so it wins where they overlap. On the
            // switch, left click toggles an available module and right click opens its settings.
            // Anywhere else on the row, either button opens the settings.
            public void actions(MenuModule module, PixelRect sw, PixelRect row) {
                addHit(sw.x, sw.y, sw.x + sw.width, sw.y + sw.height, b -> {
                    if (b == 0 && module.unavailableReason() == null)
                        module.setEnabled(!module.enabled());
                    if (b == 1) openSettings(module);
                });
                addHit(row.x, row.y, row.x + row.width, row.y + row.height, b -> {
                    if (b == 0 || b == 1) openSettings(module);
                });
            }
        };
        bodyBottom = top + height - 20;
        PixelRect body = VideoPage.tabs(frame, new PixelRect(left, top, width, height),
                bodyBottom, classic, groups, group -> group.label, videoGroup, controls);
        bodyTop = body.y;
        List<MenuModule> rows = groups.get(videoGroup);
        // The scroll limit is the rows' content height minus the visible body. It is 0 when
        // everything fits.
        maxOffset = Math.max(0f, VideoPage.contentHeight(rows.size()) - body.height);
        offset = Math.min(offset, maxOffset);
        VideoPage.rows(frame, body, offset, rows, classic, mx, my,
                0xffffffff, 0xffaaaaaa, theme.accent, controls);
        ModuleGrid.drawScrollbar(c, theme, classic,
                classic ? body.x + body.width + 6 : left + width - 10, bodyTop,
                body.height, maxOffset, offset, 1f);
    }

    /**
     * The module named Cosmetics shows the wardrobe instead of plain settings, unless its Settings
     * button was pressed or the module is unavailable.
     */
    private boolean wardrobeOpen() {
        return page == Page.SETTINGS && !wardrobeSettings
                && "Cosmetics".equals(selected.name()) && !selectionUnavailable();
    }

    /**
     * True only for a module's plain settings panel. It is false for the wardrobe, for unavailable
     * modules and for all other pages.
     */
    private boolean moduleSettingsOpen() {
        return page == Page.SETTINGS && selected != null
                && !selectionUnavailable() && !wardrobeOpen();
    }

    /**
     * Draws the wardrobe header and its scrollable body. The Settings button switches to the
     * module's plain settings without leaving the page.
     */
    private void drawWardrobe(UiFrame frame, float mx, float my) {
        float start = left + 20, closeX = left + width - 52, editX = closeX - 82;
        classicButton(frame, "‹  Back", start, top + 14, 72, 32, false, mx, my, this::wardrobeBack);
        classicButton(frame, "×", closeX, top + 14, 32, 32, false, mx, my,
                () -> screens.closeIfCurrent(KIND));
        classicButton(frame, "Settings", editX, top + 14, 74, 32, false, mx, my, () -> {
            wardrobeSettings = true;
            offset = 0;
            hits.clear();
        });
        float titleX = start + 86;
        frame.text(UiFont.TITLE, frame.ellipsis(UiFont.TITLE, "Wardrobe", editX - titleX - 8),
                titleX, top + 15, 0xffffffff);
        bodyTop = top + HEADER + 18;
        bodyBottom = top + height - 20;
        float w = width - 40;
        PixelRect body = new PixelRect(start, bodyTop, w, bodyBottom - bodyTop);
        maxOffset = Math.max(0, wardrobeSurface.height(w) - body.height);
        offset = Math.min(offset, maxOffset);
        // Content starts at bodyTop - offset and is clipped to the body, so scrolling slides it
        // under the header.
        frame.clipped(body, () -> wardrobeSurface.draw(frame, theme, wardrobeInput(frame),
                selected, wardrobe, start, bodyTop - offset, w, bodyTop, bodyBottom,
                classic, mx, my));
        ModuleGrid.drawScrollbar(frame.canvas, theme, classic,
                left + width - 10, bodyTop, body.height, maxOffset, offset, 1f);
    }

    /**
     * Every target goes through detailHit, so wardrobe hits are clipped to the visible body.
     */
    private WardrobeSurface.Input wardrobeInput(UiFrame frame) {
        return new WardrobeSurface.Input() {
            public void hit(float x, float y, float w, float h, Runnable action) {
                detailHit(x, y, w, h, b -> { if (b == 0) action.run(); });
            }

            public void preview(float x, float y, float w, float h) {
                detailHit(x, y, w, h, b -> {
                    // Rotation starts from pointerX, which pointer stores before it runs any hit
                    // action.
                    if (b == 0) previewRotation.begin(pointerX, wardrobeYaw);
                });
            }

            public void tint(MenuSetting<?> field, float x, float y, float w, float h) {
                detailHit(x, y, w, h, b -> {
                    if (b != 0) return;
                    sliding = field;
                    railX = x;
                    railWidth = w;
                    // Channel -1 makes moveSlider pick from the wardrobe palette instead of
                    // editing an HSB channel.
                    railChannel = -1;
                });
            }

            public void scroll(float value) {
                // The wardrobe sets the scroll directly; the upper clamp is applied on the next
                // draw.
                offset = Math.max(0, value);
                hits.clear();
            }

            public void textField(MenuSetting<?> field, float x, float y, float w) {
                if (w <= 0) return;
                frame.canvas.rounded(x, y, w, 30, 6, 0xff101010);
                frame.canvas.ring(x, y, w, 30, 6, 1,
                        editing == field ? theme.accent : 0x14ffffff);
                // Only the field being edited shows the input with its caret. Others show the
                // display text, or the field name when that text is empty.
                if (editing == field) drawInput(frame.canvas, buffer, field, x + 8, y + 5, w - 16, 0xffffffff);
                else label(frame.canvas, field.display().isEmpty() ? field.name : field.display(),
                        x + 8, y + 5, w - 16, 0xffffffff);
                detailHit(x, y, w, 30, b -> { if (b == 0) beginEditing(field); });
            }
        };
    }

    /**
     * In the Cosmetics settings view, Back returns to the wardrobe; otherwise it navigates to the
     * parent page. Preferences are saved in both cases.
     */
    private void wardrobeBack() {
        if (page == Page.SETTINGS && wardrobeSettings && "Cosmetics".equals(selected.name())) {
            wardrobeSettings = false;
            offset = 0;
            hits.clear();
        } else navigate(backPage());
        savePreferences.run();
    }

    /**
     * Shared layout for the profiles, module settings and interface pages: Back, close and Edit
     * HUD buttons, a title, and a body from InterfacePage.
     */
    private void drawDetails(UiFrame frame, float mx, float my) {
        boolean stylePage = page == Page.INTERFACE;
        float start = left + 20, titleX = start + 86, closeX = left + width - 52;
        float editX = closeX - 82;
        classicButton(frame, "‹  Back", start, top + 14, 72, 32, false, mx, my, this::wardrobeBack);
        classicButton(frame, "×", closeX, top + 14, 32, 32, false, mx, my, () -> screens.closeIfCurrent(KIND));
        if (editor != null) classicButton(frame, "Edit HUD", editX, top + 14, 74, 32, false, mx, my, () -> openHudEditor(true));
        frame.text(UiFont.TITLE,
                frame.ellipsis(UiFont.TITLE, page == Page.PROFILES ? "Profiles"
                    : stylePage ? "Interface" : selected.name(), editX - titleX - 10),
                titleX, top + 8, 0xffffffff);
        bodyBottom = top + height - 20;
        PixelRect body = InterfacePage.body(new PixelRect(left, top, width, height), bodyBottom);
        bodyTop = body.y;
        // Profiles page: hits are cleared after each action because the list may change under
        // them. The profiles view returns a caret rectangle while a name is being typed.
        if (page == Page.PROFILES) {
            maxOffset = Math.max(0, profiles.height() - body.height);
            offset = Math.min(maxOffset, offset);
            PixelRect cursor = profiles.draw(frame, theme, body, offset, mx, my,
                    (b, action) -> detailHit(b.x, b.y, b.width, b.height, button -> {
                        if (button == 0) { action.run(); hits.clear(); }
                    }));
            if (cursor != null) setCaret(cursor.x, cursor.y, cursor.height);
            return;
        } else if (!stylePage) {
            // The caption names the video group when the module was opened from the video page.
            String section = settingsParent == Page.VIDEO && videoGroup != null
                    ? "Video settings / " + videoGroup.label : "Module settings";
            frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, section, editX - titleX - 10),
                    titleX, top + 35, 0xffaaaaaa);
            String description = selectionUnavailable() ? selected.unavailableReason() : selected.description();
            // For an unavailable module, only the reason is shown; no settings are drawn or
            // clickable.
            if (selectionUnavailable()) {
                frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, description, body.width),
                        body.x, body.y, 0xffaaaaaa);
                return;
            }
            // The settings panel starts 25 units below the body top, leaving room for the caption
            // line.
            bodyTop = body.y + 25;
            PixelRect settingsBounds = new PixelRect(start, bodyTop,
                    width - 40, Math.max(0, bodyBottom - bodyTop));
            settingsPanel.draw(frame, theme, settingsBounds, description, classic, onAccent,
                    mx, my, 1f, new SettingsPanel.Scrolling() {
                        // The panel reports its own scroll limit; offset is clamped and returned
                        // so it never exceeds the content.
                        public float limit(float maximum) {
                            maxOffset = maximum;
                            return offset = Math.min(offset, maxOffset);
                        }
                        public void jump(float target) {
                            // Lets the panel scroll to a target, clamped to [0, maxOffset], for
                            // example when revealing a searched setting.
                            offset = Math.min(maxOffset, Math.max(0, target));
                        }
                    }, moduleExample(frame.canvas));
            return;
        }
        // Interface page: the style, blur and filter toggles from interfaceWidgets are wrapped as
        // rows, with the scale row passed separately.
        List<SettingRow> rows = new ArrayList<>();
        for (MenuSetting<?> setting : settings) rows.add(new SettingRow(setting));
        ModuleSettingsView view = new ModuleSettingsView(frame.canvas, body.width, rows, null);
        SettingRow scale = new SettingRow(interfaceScaleSetting);
        float availableHeight = InterfacePage.contentHeight(scale, rows,
                row -> Math.round(view.height(row)),
                developer, body.width);
        maxOffset = Math.max(0, availableHeight - body.height);
        offset = Math.min(offset, maxOffset);
        // Applied after clamping, so the developer section can move the scroll to show a focused
        // item.
        offset = developer.revealOffset(offset, maxOffset, body);
        ModuleSettingsView.Controls controls = settingControls(frame, mx, my);
        InterfacePage.draw(frame, body, offset, style.model.preset(), 0xffffffff, scale, rows,
                row -> Math.round(view.height(row)),
                this::resetMenuWindow, developer,
                new InterfacePage.Controls<>() {
                    public void plate(PixelRect b) {
                        frame.canvas.rounded(b.x, b.y, b.width, b.height, 6, 0xff202020);
                        frame.canvas.ring(b.x, b.y, b.width, b.height, 6, 1, 0x14ffffff);
                    }

                    public void preset(String name, PixelRect b, boolean active) {
                        clippedButton(frame, name, b.x, b.y, b.width, b.height, active, mx, my, () -> {
                            style.selectPreset(name);
                            classic = style.model.isClassic();
                            // Passing autoScale as the changed setting makes styleChanged rebuild
                            // the widget list as well as the theme.
                            styleChanged(style.model.autoScale);
                        });
                    }

                    public void setting(SettingRow row, PixelRect b) {
                        ModuleSettingsView.widget(frame.canvas, row, b.x, b.y, b.width,
                                theme.accent, 1f, controls);
                    }

                    public void action(String label, PixelRect b, boolean focused, Runnable invoke) {
                        clippedButton(frame, label, b.x, b.y, b.width, b.height, focused, mx, my, invoke);
                    }
                });
        ModuleGrid.drawScrollbar(frame.canvas, theme, classic,
                body.x + body.width + 6, body.y, body.height, maxOffset, offset, 1f);
    }

    /**
     * Returns the example of the first HUD part that is hidden or not yet measured, or null when
     * every part is visible and measured.
     */
    private HudPreview moduleExample(Canvas canvas) {
        for (HudPlacement part : selected.hudParts())
            if (!part.visible() || !part.measured()) return part.example(canvas);
        return null;
    }

    /**
     * Presents a MenuSetting to ModuleSettingsView and reads its value live on every call.
     */
    private final class SettingRow implements ModuleSettingsView.Row {
        private final MenuSetting<?> setting;

        SettingRow(MenuSetting<?> setting) { this.setting = setting; }

        public ModuleSettingsView.Kind kind() {
            // Maps by enum constant name, so each MenuSetting kind must have a ModuleSettingsView
            // kind with the same name, or valueOf throws.
            return ModuleSettingsView.Kind.valueOf(setting.kind.name());
        }

        public String name() { return setting.name; }
        public double number() { return ((Number) setting.read.get()).doubleValue(); }
        public String numberSuffix() { return "Interface Scale".equals(setting.name) ? "%" : ""; }
        public int rgb() { return (Integer) setting.read.get(); }
        public boolean hueOnly() { return setting == accentSetting; }
        /**
         * Only the row being edited can show as invalid.
         */
        public boolean invalid() { return editing == setting && PortableClickGui.this.invalid; }

        public String value() {
            if (editing == setting && setting.kind == MenuSetting.Kind.KEY)
                return setting.mouse ? "Press key or button" : "Press a key";
            return setting.display();
        }

        /**
         * Hue is stretched so the rail spans 0 to 359 degrees. A hue of 359/360 reads as fraction
         * 1, and moveSlider maps fraction 1 back to 359/360. Saturation and brightness are used as
         * they are.
         */
        public float fraction(int channel) {
            if (setting.kind == MenuSetting.Kind.NUMBER) return (float) setting.fraction();
            float[] channels = hsv(rgb());
            return channel == 0 ? Math.min(1f, channels[0] * 360f / 359f) : channels[channel];
        }
    }

    private static float[] hsv(int color) {
        // The masks drop the alpha byte, so only the RGB part is converted.
        return Color.RGBtoHSB(color >>> 16 & 255, color >>> 8 & 255, color & 255, null);
    }

    /**
     * Builds the widget callbacks for the interface page. Each one draws its widget and adds a
     * detailHit clipped to the body.
     */
    private ModuleSettingsView.Controls settingControls(UiFrame frame, float mx, float my) {
        Canvas c = frame.canvas;
        gridAnimations.update();
        return new ModuleSettingsView.Controls() {
            public void toggle(ModuleSettingsView.Row row, float x, float y) {
                MenuSetting<?> setting = ((SettingRow) row).setting;
                float amount = gridAnimations.approach("setting:" + setting.name,
                        Boolean.TRUE.equals(setting.read.get()) ? 1f : 0f, 18f);
                ModuleGrid.drawSwitch(c, theme, classic, onAccent, x, y, amount, 1f);
                // The switch's clickable area is a fixed 36 by 20 at its drawn position.
                detailHit(x, y, 36, 20, button -> { if (button == 0) setting.toggle(); });
            }

            public void button(ModuleSettingsView.Row row, String value, float x, float y, float w, float h) {
                MenuSetting<?> setting = ((SettingRow) row).setting;
                paintButton(frame, value, x, y, w, h, editing == setting, mx,
                        my >= bodyTop && my < bodyBottom ? my : Float.NaN);
                detailHit(x, y, w, h, button -> {
                    // MODE settings cycle forward on left click and backward on right click. Other
                    // kinds start editing on left click.
                    if (setting.kind == MenuSetting.Kind.MODE && (button == 0 || button == 1))
                        setting.cycle(button == 0 ? 1 : -1);
                    else if (button == 0) beginEditing(setting);
                });
            }

            public void textInput(ModuleSettingsView.Row row, float x, float y, float w) {
                MenuSetting<?> setting = ((SettingRow) row).setting;
                boolean active = editing == setting;
                c.rounded(x, y, w, 30, 6, 0xff101010);
                c.ring(x, y, w, 30, 6, 1, row.invalid() ? 0xffff5555
                        : active ? theme.accent : 0x14ffffff);
                if (active) drawInput(c, buffer, setting, x + 8, y + 5, w - 16, 0xffffffff);
                else label(c, setting.display(), x + 8, y + 5, w - 16, 0xffffffff);
                detailHit(x, y, w, 30, b -> { if (b == 0) beginEditing(setting); });
            }

            public void numberInput(ModuleSettingsView.Row row, float x, float y, float w) {
                MenuSetting<?> setting = ((SettingRow) row).setting;
                // Only the setting being edited becomes a text field; otherwise only a hit target
                // is added over the widget.
                if (editing == setting) textInput(row, x, y, w);
                else detailHit(x, y, w, 30, b -> { if (b == 0) beginEditing(setting); });
            }

            public void colorInput(ModuleSettingsView.Row row, float x, float y, float w) {
                numberInput(row, x, y, w);
            }

            public void dragTarget(ModuleSettingsView.Row row, int channel, float x, float y, float w) {
                MenuSetting<?> setting = ((SettingRow) row).setting;
                // The drag target is padded 7 units on each side and spans 22 units around the
                // rail line, so the rail is easier to grab.
                detailHit(x - 7, y - 11, w + 14, 22, b -> {
                    if (b != 0) return;
                    sliding = setting;
                    railX = x;
                    railWidth = w;
                    railChannel = channel;
                });
            }
        };
    }

    /**
     * Key settings keep no buffer, because their next key or button is bound directly. TEXT
     * settings edit the raw value, other kinds their display text. Selecting all makes the first
     * keystroke replace the old value.
     */
    private void beginEditing(MenuSetting<?> setting) {
        editing = setting;
        if (setting.kind != MenuSetting.Kind.KEY) {
            String value = setting.kind == MenuSetting.Kind.TEXT
                    ? (String) setting.read.get() : setting.display();
            buffer = new TextBuffer(value, setting.limit, setting.secret, clipboard);
            buffer.selectAll();
        }
    }

    private void detailHit(float x, float y, float w, float h, IntConsumer action) {
        // Clips the hit vertically to the body, so controls scrolled under the header or footer
        // can't be clicked.
        addHit(x, Math.max(y, bodyTop), x + w, Math.min(y + h, bodyBottom), action);
    }

    private void clippedButton(UiFrame frame, String label, float x, float y, float w, float h,
                               boolean active, float mx, float my, Runnable click) {
        paintButton(frame, label, x, y, w, h, active, mx, my >= bodyTop && my < bodyBottom ? my : Float.NaN);
        detailHit(x, y, w, h, b -> { if (b == 0) click.run(); });
    }

    /**
     * Draws a single-line input with selection highlight and caret, masking the text when the
     * setting masks it.
     */
    private void drawInput(Canvas c, TextBuffer input, MenuSetting<?> setting,
                           float x, float y, float width, int color) {
        if (width <= 0) return;
        String value = input.value();
        String shown = setting == null ? value : setting.mask(value);
        float advance = inputWidth(c, input, setting, input.caret());
        float start = inputWidth(c, input, setting, input.start());
        float end = inputWidth(c, input, setting, input.end());
        // Scrolls the text left so the caret stays visible with a 2-unit margin. Example: with
        // width 100 and the caret 130 units into the text, the text shifts left by 32.
        float drawX = x - Math.max(0, advance - width + 2f);
        c.pushClip(x, y, width, 20);
        try {
            if (end > start)
                c.rect(drawX + start, y, end - start, 20, theme.accent & 0x00ffffff | 0x59000000);
            if (setting == null)
                c.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, shown, drawX,
                        y + c.lineHeight(UiFont.BODY.face, UiFont.BODY.size) / 2f, color);
            else c.text(UiFont.BODY.face, UiFont.BODY.size, shown, drawX, y, color, color);
            c.rect(drawX + advance, y, 1, 20, color);
            // For a field whose top is inside the body, the caret is clipped to the body so the
            // host never positions it over the header.
            float caretTop = y >= bodyTop ? Math.max(y, bodyTop) : y;
            float caretBottom = y >= bodyTop ? Math.min(y + 20, bodyBottom) : y + 20;
            if (caretBottom > caretTop)
                setCaret(drawX + advance, caretTop, caretBottom - caretTop);
        } finally { c.popClip(); }
    }

    /**
     * Measures the prefix up to a buffer index, masked the same way as the drawn text, so caret
     * and selection line up with what is shown.
     */
    private static float inputWidth(Canvas c, TextBuffer input, MenuSetting<?> setting,
                                    int offset) {
        String prefix = input.value().substring(0, offset);
        return c.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                setting == null ? prefix : setting.mask(prefix));
    }

    /**
     * Does nothing for a non-positive width. The text is clipped to a 20-unit line.
     */
    private static void label(Canvas c, String value, float x, float y, float width, int color) {
        if (width <= 0) return;
        c.pushClip(x, y, width, 20);
        try {
            c.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, value, x,
                    y + c.lineHeight(UiFont.BODY.face, UiFont.BODY.size) / 2f, color);
        } finally { c.popClip(); }
    }

    private void rowHit(float x, float right, float y, IntConsumer action) {
        // A row hit spans one ROW and is clipped to the body.
        addHit(x, Math.max(y, bodyTop), right, Math.min(y + ROW, bodyBottom), action);
    }

    private void addHit(float x, float y, float right, float bottom, IntConsumer action) {
        // Empty or inverted rectangles are dropped, so fully clipped targets never become
        // clickable.
        if (bottom <= y || right <= x) return;
        hits.add(new Hit(x, y, right, bottom, action));
    }

    private static final class Hit {
        final PixelRect bounds;
        final IntConsumer action;

        Hit(float x, float y, float right, float bottom, IntConsumer action) {
            bounds = new PixelRect(x, y, right - x, bottom - y);
            this.action = action;
        }
    }

    /**
     * Coordinates are converted to logical units once, here; every later comparison uses them.
     */
    @Override public void pointer(float x, float y, int button, boolean pressed) {
        if (!screens.isCurrent(KIND)) return;
        x /= drawScale;
        y /= drawScale;
        pointerX = x;
        if (!pressed) {
            // On release the settings panel gets first claim. Otherwise each finished gesture
            // commits its final position and saves: preview rotation, resize, window drag, then a
            // slider.
            if (moduleSettingsOpen() && settingsPanel.release(x, button)) return;
            if (button == 0 && previewRotation.finish(x)) {
                wardrobeYaw = previewRotation.yaw();
                hits.clear();
                savePreferences.run();
            }
            if (button == 0 && windowResize != null) {
                resizeWindow(x, y);
                windowResize = null;
                hits.clear();
                savePreferences.run();
            }
            if (button == 0 && draggingWindow) {
                moveWindow(x, y);
                draggingWindow = false;
                hits.clear();
                savePreferences.run();
            }
            // A slider release takes the release position before the drag ends.
            if (sliding != null && button == 0) { moveSlider(x); sliding = null; }
            return;
        }
        // While the panel captures a key, every press goes to it, so a mouse button can be bound.
        if (moduleSettingsOpen() && settingsPanel.capturingKey()) {
            settingsPanel.press(x, y, button);
            return;
        }
        // A key setting that accepts mouse input binds button n as -100 + n, so button 0 binds
        // -100. Other presses are swallowed while capturing.
        if (editing != null && editing.kind == MenuSetting.Kind.KEY) {
            if (editing.mouse && button >= 0 && Keys.isMouse(-100 + button)
                    && !selectionUnavailable()) { editing.bind(-100 + button); clearInput(); }
            return;
        }
        // A press during another gesture is ignored.
        if (draggingWindow || windowResize != null || previewRotation.dragging()) return;
        if (button == 0) {
            // A left press near a window edge or corner starts a resize and consumes the press.
            windowResize = ClickGuiShell.beginResize(new PixelRect(left, top, width, height), x, y);
            if (windowResize != null) return;
        }
        // Any other press unfocuses the search; a hit on the search box sets it again.
        searching = false;
        if (moduleSettingsOpen() && settingsPanel.press(x, y, button)) return;
        // A pending edit is committed before the hit runs. If the value is rejected, the field
        // stays open, marked invalid, and the press is dropped.
        if (!finishText()) return;
        for (Hit hit : hits) {
            if (hit.bounds.contains(x, y)) {
                hit.action.accept(button);
                // Starting a slider drag also moves the value to the click position at once.
                if (sliding != null) moveSlider(x);
                return;
            }
        }
        // A press that hits nothing while the dropdown is open only closes the dropdown.
        if (categoriesOpen) { categoriesOpen = false; hits.clear(); return; }
        // A left press in the top 60 logical units of the window, outside any hit, starts dragging
        // the window from that grab point.
        if (button == 0 && x >= left && x < left + width
                && y >= top && y < top + 60) {
            draggingWindow = true;
            dragX = x - left;
            dragY = y - top;
        }
    }

    /**
     * Stores the new size in savedWidth and savedHeight as well, so draw's per-frame size
     * recomputation keeps it.
     */
    private void resizeWindow(float x, float y) {
        PixelRect bounds = windowResize.at(x, y, viewportWidth, viewportHeight,
                keyDown.test(42) || keyDown.test(54), keyDown.test(29) || keyDown.test(157));
        left = bounds.x;
        top = bounds.y;
        width = savedWidth = bounds.width;
        height = savedHeight = bounds.height;
    }

    /**
     * Clears the saved geometry to -1 and marks the window unpositioned, so the next draw places
     * it as if nothing had been stored. The change is saved immediately.
     */
    private void resetMenuWindow() {
        draggingWindow = false;
        windowResize = null;
        savedHeight = savedWidth = savedY = savedX = -1f;
        positioned = false;
        offset = 0f;
        hits.clear();
        savePreferences.run();
    }

    /**
     * The grab offset keeps the pointer at the same spot on the window. The last argument is 12
     * physical pixels expressed in logical units.
     */
    private void moveWindow(float x, float y) {
        left = ClickGuiShell.dragPosition(x - dragX, width, viewportWidth, 12f / drawScale);
        top = ClickGuiShell.dragPosition(y - dragY, height, viewportHeight, 12f / drawScale);
    }

    /**
     * Converts the pointer to a 0..1 fraction along the rail. Numbers slide directly. The accent
     * maps the fraction to a hue, marks the style as custom and rebuilds the theme. Channel -1
     * picks from the wardrobe palette, and any other channel edits one HSB component.
     */
    private void moveSlider(float x) {
        if (selectionUnavailable() || width <= 20) return;
        float fraction = Math.max(0, Math.min(1, (x - railX) / railWidth));
        if (sliding.kind == MenuSetting.Kind.NUMBER) sliding.slide(fraction);
        else if (sliding == accentSetting) {
            // Example: fraction 0.5 gives round(179.5) = 180 for the accent hue.
            sliding.setColor(Theme.accentAt(Math.round(fraction * 359f)));
            style.model.markCustom();
            style.recordPreset();
            styleChanged(style.model.autoScale);
        } else if (railChannel == -1)
            sliding.setColor(WardrobePalette.pick(fraction));
        else {
            float[] channels = hsv((Integer) sliding.read.get());
            // The inverse of SettingRow.fraction: hue is scaled by 359/360 so the end of the rail
            // stays just below a full turn.
            channels[railChannel] = railChannel == 0 ? fraction * 359f / 360f : fraction;
            sliding.setColor(Color.HSBtoRGB(channels[0], channels[1], channels[2]));
        }
    }

    /**
     * Returns false, keeping the edit open and marking it invalid, when the setting rejects the
     * text. Otherwise editing ends; a missing buffer commits an empty string.
     */
    private boolean finishText() {
        if (editing != null && !selectionUnavailable()
                && !editing.commit(buffer == null ? "" : buffer.value())) {
            invalid = true;
            return false;
        }
        clearInput();
        return true;
    }

    @Override public void key(int binding, boolean pressed, boolean repeat) {
        key(binding, pressed, repeat, 0);
    }

    /**
     * Handles keys for the menu itself; only presses count. Profile naming, search, the settings
     * panel, developer keys and setting edits are tried in that order before the close keys.
     */
    private void key(int binding, boolean pressed, boolean repeat, int modifiers) {
        if (!pressed || !screens.isCurrent(KIND)) return;
        // control is true only when bit 2 is set and bit 4 is clear: modifiers 2 gives true, 6
        // gives false. shift is bit 1.
        boolean control = (modifiers & 6) == 2;
        boolean shift = (modifiers & 1) != 0;
        if (page == Page.PROFILES && profiles.naming()) {
            profiles.key(binding, control, shift);
            hits.clear();
            return;
        }
        // On the grid with control held, binding 33 focuses the search and selects its text, so
        // typing replaces it.
        if (page == Page.MODULES && !categoriesOpen && control && binding == 33) {
            searching = true;
            search.selectAll();
            return;
        }
        if (searching) {
            // ESC or either Enter only unfocuses the search; the typed text stays.
            if (binding == ESC || binding == ENTER || binding == PAD_ENTER) searching = false;
            else {
                String previous = search.value();
                search.key(binding, control, shift);
                searchChanged(previous);
            }
            return;
        }
        if (moduleSettingsOpen()) {
            // ESC closes the screen even when the panel consumed it. Other consumed keys stop
            // here.
            boolean consumed = settingsPanel.key(binding, repeat, control, shift, (char) 0);
            if (binding == ESC && !repeat) { screens.closeIfCurrent(KIND); return; }
            if (consumed) return;
        }
        // Developer keys apply only on the interface page, with no edit open and no repeat.
        if (!repeat && page == Page.INTERFACE && editing == null && developer.key(binding, shift)) return;
        if (editing != null) {
            if (selectionUnavailable()) clearInput();
            else if (editing.kind == MenuSetting.Kind.KEY) {
                // A key setting binds the next pressed key, and ESC binds 0.
                if (!repeat && binding > 0) { editing.bind(binding == ESC ? 0 : binding); clearInput(); }
            } else if (binding == ESC) clearInput();
            else if (binding == ENTER || binding == PAD_ENTER) finishText();
            else {
                String previous = buffer.value();
                buffer.key(binding, control, shift);
                if (!previous.equals(buffer.value())) invalid = false;
            }
            // ESC on a settings page also closes the screen after ending the edit.
            if (!repeat && binding == ESC && page == Page.SETTINGS)
                screens.closeIfCurrent(KIND);
        } else if (repeat || binding == 0) return;
        else if (binding == menuKey && binding != ESC) screens.closeIfCurrent(KIND);
        else if (binding == ESC) {
            if (page == Page.MODULES || page == Page.SETTINGS) screens.closeIfCurrent(KIND);
            else wardrobeBack();
        }
    }

    @Override public void text(int cp) {
        // Rejects invalid code points, control characters and lone surrogate values before any
        // buffer sees them.
        if (!screens.isCurrent(KIND) || !Character.isValidCodePoint(cp)
                || Character.isISOControl(cp) || cp >= '\ud800' && cp <= '\udfff') return;
        if (page == Page.PROFILES && profiles.naming()) { profiles.text(cp); return; }
        if (searching) {
            String previous = search.value();
            search.typeCodePoint(cp);
            searchChanged(previous);
        } else if (moduleSettingsOpen() && settingsPanel.editingText())
            settingsPanel.text(cp);
        else if (editing != null && editing.kind != MenuSetting.Kind.KEY) {
            String previous = buffer.value();
            buffer.typeCodePoint(cp);
            if (!previous.equals(buffer.value())) invalid = false;
        }
    }

    /**
     * Ignored outside the page body and during any drag, so a scroll can't shift content under an
     * active gesture. One line moves ROW units, clamped to [0, maxOffset]: from offset 50,
     * scrolling up two lines gives max(0, 50 - 84) = 0.
     */
    @Override public void scroll(float x, float y, double lines) {
        x /= drawScale;
        y /= drawScale;
        if (!screens.isCurrent(KIND) || !Double.isFinite(lines) || x < left || x >= left + width
                || y < bodyTop || y >= bodyBottom || sliding != null || settingsPanel.dragging()
                || draggingWindow || windowResize != null) return;
        // The settings panel may scroll an option list under the pointer instead of the page.
        if (moduleSettingsOpen() && settingsPanel.scrollOptions(x, y, lines)) return;
        float next = (float) Math.max(0, Math.min(maxOffset, offset - lines * ROW));
        if (offset != next) {
            offset = next;
            // Hits and panel targets were placed at the old scroll, so both are dropped.
            hits.clear();
            settingsPanel.invalidateTargets();
        }
    }

    private void searchChanged(String previous) {
        // Only an actual change of text resets the scroll and hits; cursor moves and selections
        // keep them.
        if (previous.equals(search.value())) return;
        offset = 0;
        hits.clear();
    }

    /**
     * Ends every kind of input at once: preview rotation, slider, edit buffer and invalid mark.
     */
    private void clearInput() {
        previewRotation.cancel();
        sliding = null;
        editing = null;
        buffer = null;
        invalid = false;
    }

    private boolean selectionUnavailable() {
        return selected != null && selected.unavailableReason() != null;
    }

    /**
     * Final order: the reopen toggle, the first style widget, the blur toggle, the remaining style
     * widgets with the settings-search toggle just before the last one. It relies on style.widgets
     * returning a mutable list with at least one row.
     */
    private List<MenuSetting<?>> interfaceWidgets() {
        List<MenuSetting<?>> rows = style.widgets(accentSetting, this::styleChanged);
        for (MenuModule module : modules.get()) {
            if (!"Menu Blur".equals(module.name()) || module.unavailableReason() != null) continue;
            for (MenuSetting<?> setting : module.settings()) {
                if (!"Blur ClickGUI".equals(setting.name)
                        || setting.kind != MenuSetting.Kind.TOGGLE) continue;
                // The blur toggle reads on only when the Menu Blur module is enabled and its
                // setting is on. Turning it on also enables the module, so the switch never shows
                // on while blur stays off.
                rows.add(1, MenuSetting.toggle(setting.name,
                        () -> module.enabled() && Boolean.TRUE.equals(setting.read.get()),
                        value -> {
                    if (value != Boolean.TRUE.equals(setting.read.get())) setting.toggle();
                    if (value && !module.enabled()) module.setEnabled(true);
                }));
                break;
            }
        }
        rows.add(0, MenuSetting.toggle(style.model.reopenModuleSettings.getName(),
                style.model.reopenModuleSettings::get, value -> {
            style.model.reopenModuleSettings.set(value);
            savePreferences.run();
        }));
        rows.add(rows.size() - 1, MenuSetting.toggle(
                moduleFilters.searchSettings.getName(), moduleFilters.searchSettings::get,
                value -> {
                    moduleFilters.searchSettings.set(value);
                    savePreferences.run();
                }));
        return rows;
    }

    /**
     * Rebuilds the theme with the current accent. The widget list is rebuilt only when auto-scale
     * changed.
     */
    private void styleChanged(Setting<?> changed) {
        theme = style.theme(theme.accent);
        if (changed == style.model.autoScale) settings = interfaceWidgets();
        hits.clear();
        savePreferences.run();
    }

    /**
     * Settings pages return to the page they were opened from; every other page returns to the
     * grid.
     */
    private Page backPage() { return page == Page.SETTINGS ? settingsParent : Page.MODULES; }

    /**
     * Rebuilds the catalog at once and keeps collapsed sets only for modules that still exist. If
     * the open module is gone, it returns to the grid; on the interface page it rebuilds the
     * widgets, ending any edit that referred to old settings.
     */
    public void catalogChanged() {
        invalidateCatalog();
        Catalog current = catalog();
        collapsedSettings.keySet().retainAll(current.byName.keySet());
        hits.clear();
        settingsPanel.invalidateTargets();
        if (selected != null && !current.modules.contains(selected)) navigate(Page.MODULES);
        else if (page == Page.INTERFACE) {
            clearInput();
            settings = interfaceWidgets();
        }
    }

    /**
     * Drops the catalog and the removed module's collapsed set, and leaves its settings page if it
     * was open.
     */
    public void packageRemoved(String name) {
        invalidateCatalog();
        collapsedSettings.remove(name);
        hits.clear();
        settingsPanel.invalidateTargets();
        if (selected != null && name.equals(selected.name())) navigate(Page.MODULES);
    }

    /**
     * Modules with dedicated pages never appear on the grid, so an "Enabled" toggle is put first
     * in their settings; other modules get their list unchanged.
     */
    private static List<MenuSetting<?>> moduleSettings(MenuModule module) {
        List<MenuSetting<?>> rows = module.settings();
        if (!MenuRail.Link.dedicatedModule(module.name())) return rows;
        rows = new ArrayList<>(rows);
        rows.add(0, MenuSetting.toggle("Enabled", module::enabled, module::setEnabled));
        return rows;
    }

    /**
     * Every page change ends input, unfocuses search, closes the dropdown and releases the
     * wardrobe. Leaving the grid stores its scroll, and returning restores it, while other pages
     * start at 0. The settings panel is rebound to the module's settings and collapsed set, or to
     * empty lists; the interface page then replaces settings with its widgets.
     */
    private void navigate(Page next) {
        developer.unfocus();
        clearInput();
        searching = false;
        // Entering the video page from the grid forgets the last group, so drawVideo starts on the
        // first group.
        if (page == Page.MODULES && next == Page.VIDEO) videoGroup = null;
        if (page == Page.MODULES) listOffset = offset;
        release();
        page = next;
        if (page == Page.MODULES) filteredCatalog = null;
        categoriesOpen = false;
        if (page != Page.SETTINGS) selected = null;
        settings = selected == null || selectionUnavailable()
                ? Collections.emptyList() : moduleSettings(selected);
        settingsPanel.bind(settings, selected == null ? Collections.emptySet()
                : collapsedSettings.computeIfAbsent(selected.name(), name -> new LinkedHashSet<>()));
        if (next == Page.INTERFACE) settings = interfaceWidgets();
        hits.clear();
        offset = next == Page.MODULES ? listOffset : 0;
        maxOffset = 0;
    }

    /**
     * Closing always ends layout editing and window gestures. With reopen enabled, an open
     * settings page is kept for next time and only its input is reset; otherwise the menu returns
     * to the grid.
     */
    @Override public void closed(ScreenKind kind) {
        if (kind != KIND) return;
        if (editor != null) editor.close();
        editingLayout = false;
        draggingWindow = false;
        windowResize = null;
        if (page == Page.SETTINGS && style.model.reopenModuleSettings.isOn()) {
            clearInput();
            settingsPanel.clearInteraction();
            hits.clear();
            release();
        } else navigate(Page.MODULES);
    }
}
