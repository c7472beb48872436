/*
 * Hosts a set of portable modules for one client session and routes host callbacks to them.
 * Modules are registered or rejected while the phase is NEW; start then loads the stored document,
 * restores each module's settings, enabled flag and keybind, and syncs its lifecycle. Key,
 * pointer, text, scroll, hud and screen callbacks go either to the current screen view or to
 * active modules, and gameplay keys are queued until the next tick. Each tick also reconciles
 * official package presence and package-folder HUD packages. The loaded document is shared state
 * that snapshot writes back into, and close tears everything down in a fixed order, collecting
 * every failure into one thrown exception.
 */
package neutron.core.portable.session;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import neutron.core.features.ModuleLifecycle;
import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.StoredBinding;
import neutron.core.packages.HudPackage;
import neutron.core.packages.OfficialPackages;
import neutron.core.packages.PackageFolder;
import neutron.core.packages.PackageHudSettings;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.emotes.EmotePlayback;
import neutron.core.portable.emotes.PortableEmotes;
import neutron.core.portable.features.PortableFont;
import neutron.core.portable.features.a2f.A2fFeatures;
import neutron.core.portable.features.chat.ChatModules;
import neutron.core.portable.features.g2m.G2mFeatures;
import neutron.core.portable.features.g2m2.G2m2Modules;
import neutron.core.portable.features.g2m2.PostModules;
import neutron.core.portable.features.hud.HudModule;
import neutron.core.portable.features.hud.HudModules;
import neutron.core.portable.features.hud.HudOverlay;
import neutron.core.portable.features.hud.PackageHud;
import neutron.core.portable.features.n2s.N2sModules;
import neutron.core.portable.features.n2s.Rewind;
import neutron.core.portable.features.render.RenderFeatures;
import neutron.core.portable.features.s2z.PortableRadio;
import neutron.core.portable.features.s2z.S2zModules;
import neutron.core.portable.features.s2z.WaypointsModule;
import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.menu.MenuModule;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.portable.menu.PortableClickGui;
import neutron.core.portable.menu.WardrobeView;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.ui.UiTheme;
import neutron.core.replay.modern.ReplayEditor;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.TextEditor;
import neutron.spi.port.WardrobePreview;

public final class PortableSession implements QuickplayKeyEvents, ScreenKeyEvents, AutoCloseable, TextEditor {

	/**
	 * Picks the replay screen only while the REPLAY kind is current, otherwise the main view. It
	 * returns null when the session is not running or the chosen screen is not a TextEditor, so
	 * editorMode falls back to NONE and caret to null.
	 */
	private TextEditor currentTextEditor() {
		if (!running()) return null;
		SessionScreen active = this.replayScreen != null && this.adapter.screens().isCurrent(ScreenKind.REPLAY)
			? this.replayScreen : this.view;
		return active instanceof TextEditor editor ? editor : null;
	}

	@Override
	public TextEditor.Mode editorMode() {
		TextEditor editor = currentTextEditor();
		return editor == null ? TextEditor.Mode.NONE : editor.editorMode();
	}

	@Override
	public TextEditor.Caret caret() {
		TextEditor editor = currentTextEditor();
		return editor == null ? null : editor.caret();
	}

	/**
	 * Phases only move forward. Registration requires NEW, most public setters require RUNNING,
	 * and closed() is still delivered during CLOSING.
	 */
	private enum Phase {
		NEW, STARTING, RUNNING, CLOSING, CLOSED
	}

	/**
	 * Default menu binding, used for the initial menuKey, the stored "menuKey" default and the
	 * registered menu control.
	 */
	private static final int RIGHT_SHIFT = 54;
	/**
	 * Capes are configured in compose, and the store is cleared at the start of close.
	 */
	private final LocalCosmeticStore localCosmetics = new LocalCosmeticStore();

	public LocalCosmeticStore localCosmetics() {
		return this.localCosmetics;
	}

	/**
	 * Once set, REPLAY screen events and text editing while REPLAY is current are routed here
	 * instead of to the main view.
	 */
	public void replayScreen(SessionScreen screen) {
		this.replayScreen = screen;
	}

	/**
	 * REPLAY goes to the replay screen when one is set. CLICK_GUI goes to the emote wheel whenever
	 * emotes exist and report a wheel, so the wheel takes precedence over the menu view for that
	 * kind. Every other case goes to the main view.
	 */
	private SessionScreen screenView(ScreenKind kind) {
		if (kind == ScreenKind.REPLAY && this.replayScreen != null) return this.replayScreen;
		return kind == ScreenKind.CLICK_GUI && this.emotes != null && this.emotes.wheel() != null
			? this.emotes.wheel() : this.view;
	}
	private final Host host;
	private final VersionAdapter adapter;
	private final SessionConfig storage;
	private final SessionScreen view;
	private SessionScreen replayScreen;
	private final Theme palette = new Theme();
	/**
	 * Iteration order matters: applyCatalogDefaults rewrites it to catalog order, hudOwner picks
	 * the first match in it, and close deactivates and detaches in reverse of it.
	 */
	private final Map<String, Entry> modules = new LinkedHashMap<>();
	/**
	 * Names declined at registration, with their reason. register and reject keep a name from
	 * appearing in both maps.
	 */
	private final Map<String, String> rejections = new LinkedHashMap<>();
	/**
	 * Input callbacks queued by key handlers, run and then cleared on the next tick.
	 */
	private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
	private Phase phase = Phase.NEW;
	/**
	 * Volatile so a quiesce call is seen by running() without further synchronization.
	 */
	private volatile boolean stopping;
	/**
	 * The loaded storage document. snapshot mutates it in place and returns the same map.
	 */
	private Map<String, Object> document;
	private int menuKey = RIGHT_SHIFT;
	private int hudEditorKey;
	/**
	 * Keeps the stored form of the binding so persist can write it back. It is set to null on any
	 * rebind, after which the plain int is saved.
	 */
	private StoredBinding storedMenuKey;
	private StoredBinding storedEditorKey;
	/**
	 * Read once from a system property; enables one-time log lines for the first successful tick,
	 * hud draw and menu draw.
	 */
	private final boolean smoke = Boolean.getBoolean("neutron.test.smoke");
	private boolean tickObserved;
	private boolean hudObserved;
	private boolean screenObserved;
	private AutoCloseable menuControl;
	private PackageFolder packageFolder = new PackageFolder();
	private final Map<String, MenuModule> packageRows = new LinkedHashMap<>();
	private OfficialPackages officialPackages;
	/**
	 * Null before start, which hasOfficialPackage treats as every package being installed.
	 * refreshOfficialPackages compares it by reference against the newly fetched set.
	 */
	private Set<String> installedOfficial;
	/**
	 * Forces the next refresh to reconcile again after a module or catalog-publish failure, even
	 * if the installed set is unchanged.
	 */
	private boolean retryPackageChange;
	/**
	 * Becomes true only at the end of a successful start and is cleared once close has saved.
	 */
	private boolean saveOnClose;
	/**
	 * While true, save and requestSave write nothing; NamedProfiles toggles it through the
	 * runtime's switching callback.
	 */
	private boolean switchingProfile;
	/**
	 * Counts ticks since the last periodic persist.
	 */
	private int checkpointTicks;
	private boolean viewReleased;
	private boolean closeSaveFailureLogged;
	private GameAccounts accounts;
	/**
	 * Menu key state on the previous tick, used to open the menu only on a press edge while the
	 * title screen is shown.
	 */
	private boolean titleKeyDown;
	private PortableEmotes emotes;

	/**
	 * Uses a caller-supplied view, so PortableClickGui-only features (accounts, profiles, manual
	 * save) do nothing or fail for this form.
	 */
	public PortableSession(Host host, VersionAdapter adapter, SessionConfig storage, SessionScreen view) {
		this.host = Objects.requireNonNull(host);
		this.adapter = Objects.requireNonNull(adapter);
		this.storage = Objects.requireNonNull(storage);
		this.view = Objects.requireNonNull(view);
	}

	/**
	 * Wraps each catalog row as a SessionMenu and builds a PortableClickGui as the view. The row
	 * supplier is evaluated lazily, so the visible rows follow later registrations and package
	 * changes.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public PortableSession(Host host, VersionAdapter adapter, SessionConfig storage, List<?> catalog) {
		this.host = Objects.requireNonNull(host);
		this.adapter = Objects.requireNonNull(adapter);
		this.storage = Objects.requireNonNull(storage);
		List<MenuModule> rows = new ArrayList<>();
		for (Object row : catalog) rows.add(new SessionMenu(this, (Map) row));
		InputBackend input = adapter.input();
		PortableClickGui menu = new PortableClickGui(this.adapter.screens(),
			this.adapter.render(), () -> {
				List<MenuModule> visible = new ArrayList<>();
				for (MenuModule row : rows) {
					// A catalog row is shown only when its official package is installed (or start
					// has not run yet) and the name was either registered or rejected. Package HUD
					// rows are appended after the catalog rows.
					if (hasOfficialPackage(row.name()) && (modules.containsKey(row.name()) || rejections.containsKey(row.name()))) {
						visible.add(row);
					}
				}
				visible.addAll(packageRows.values());
				return visible;
			}, new HudEditor(input, this::persist,
			this::hudEditorKey, this::setHudEditorKey), this::editorPlacements,
			(WardrobeView) adapter.feature(WardrobePreview.class)
				.map(renderer -> new WardrobeView(renderer, () -> settings("Cosmetics"), host, this.localCosmetics))
				.orElse(null), MenuSetting.color("Accent", () -> palette.accentSetting().get(),
			value -> {
				// setSetting requires a running session, so changing the accent before start
				// throws.
				setSetting("HUD", "Accent", value);
				persist();
			}), this::persist, input::down);
		menu.localCosmetics(this.localCosmetics);
		menu.setManualSaveListener(this::saveManually);
		this.view = menu;
	}

	/**
	 * Must run the whole registration before start, because register requires phase NEW. A cape
	 * directory failure is logged and does not abort composition.
	 */
	public static PortableSession compose(Host host, VersionAdapter adapter,
		SessionConfig storage, List<?> catalog) {
		PortableSession session = new PortableSession(host, adapter, storage, catalog);
		try {
			session.localCosmetics.configureCapes(host.configDir().toPath());
		} catch (Exception exception) {
			host.log("Local cape directory unavailable", exception);
		}
		session.registerBuiltins();
		A2fFeatures.register(session, adapter);
		return session;
	}

	/**
	 * Forwarded only to a PortableClickGui view. tick also uses the accounts to open the menu from
	 * the title screen.
	 */
	public void accounts(GameAccounts accounts) {
		this.accounts = accounts;
		if (this.view instanceof PortableClickGui portable) portable.accounts(accounts);
	}

	public UiTheme menuTheme() {
		return this.view instanceof PortableClickGui portable ? portable.menuTheme() : UiTheme.MODERN;
	}

	public void registerBuiltins() {
		registerBuiltins(playback -> {});
	}

	/**
	 * Registration order here becomes the initial map order until applyCatalogDefaults reorders
	 * it. Suppliers passed to modules read the modules map lazily, so they see later state.
	 */
	public void registerBuiltins(Consumer<EmotePlayback> presence) {
		this.register(new HudOverlay(adapter.game(), this.host.releaseId(),
			() -> {
				Map<String, String> active = new LinkedHashMap<>();
				this.modules.forEach((name, entry) -> {
					if (entry.lifecycle.active()) active.put(name, entry.category);
				});
				return active;
			}));
		HudModules.register(this, adapter);
		this.register(new PortableFont(adapter.render()));
		ChatModules.register(this, adapter);
		G2mFeatures.register(this, adapter);
		G2m2Modules.register(this, adapter);
		PostModules.register(this, adapter, this.view::editingHud);
		N2sModules.register(this, adapter);
		this.register(new Rewind(adapter.game(),
			adapter.feature(RewindAccess.class).orElse(null), this.host.releaseId()));
		S2zModules.register(this, adapter);
		this.register(new PortableRadio(adapter,
			() -> host.clientClass().getClassLoader()));
		RenderFeatures.register(this, adapter);
		LocalEmotes pose = adapter.feature(LocalEmotes.class).orElse(null);
		// Emotes need both the LocalEmotes feature and CLICK_GUI support. Otherwise the name is
		// rejected, so unavailableReason reports the cause.
		if (pose != null && adapter.screens().supports(ScreenKind.CLICK_GUI)) {
			this.emotes = new PortableEmotes(pose, this.adapter.screens(),
				adapter.game()::isScreenOpen,
				() -> {
					// True when any active module owns the camera.
					for (Entry entry : this.modules.values()) {
						if (entry.lifecycle.active() && entry.module.ownsCamera()) return true;
					}
					return false;
				}, System::nanoTime, presence);
			this.register(this.emotes);
		} else reject("Emotes", "Local player animation or wheel screen unavailable");
	}

	/**
	 * Returns an empty list unless the session is running and "Waypoints" is registered, active
	 * and a WaypointsModule.
	 */
	public List<Waypoint> visibleWaypoints(Object world) {
		Entry entry = modules.get("Waypoints");
		return running() && entry != null && entry.lifecycle.active() && entry.module instanceof WaypointsModule waypoints
			? waypoints.visibleWaypoints(world) : Collections.emptyList();
	}

	/**
	 * Returns the first active module, in map order, that owns the HUD. When one exists, hud()
	 * draws only that module.
	 */
	private PortableModule hudOwner() {
		for (Entry entry : modules.values()) {
			if (entry.lifecycle.active() && entry.module.ownsHud()) return entry.module;
		}
		return null;
	}

	public String releaseId() {
		return host.releaseId();
	}

	public boolean hasOfficialPackage(String name) {
		return installedOfficial == null || installedOfficial.contains(name);
	}

	/**
	 * Checks run in order: a missing official package (unless the name is a package HUD row), then
	 * null for a registered name, then the stored rejection or a default message.
	 */
	public String unavailableReason(String name) {
		if (!hasOfficialPackage(name) && !packageRows.containsKey(name)) return "Official package is not installed";
		if (modules.containsKey(name)) return null;
		return rejections.getOrDefault(name, "No portable implementation registered");
	}

	public void reject(String name, String reason) {
		// Unlike register, a late or duplicate call throws IllegalStateException for both cases.
		if (phase != Phase.NEW || modules.containsKey(name) || rejections.containsKey(name)) {
			throw new IllegalStateException("Unexpected registration for " + name);
		}
		rejections.put(name, reason);
	}

	/**
	 * Applies the catalog's defaults to registered modules and orders them as the
	 * catalog lists them; hidden settings are dropped from the catalog rows.
	 */
	public void applyCatalogDefaults(List<Map<String, Object>> catalog) {
		if (phase != Phase.NEW)
			throw new IllegalStateException("Registration has finished");
		// Only catalog names are copied into the new map, so registered modules absent from the
		// catalog are removed from modules when it replaces the old contents.
		Map<String, Entry> ordered = new LinkedHashMap<>();
		for (Map<String, Object> row : catalog) {
			String name = (String) row.get("name");
			Entry entry = modules.get(name);
			if (entry == null) continue;
			if (row.get("category") instanceof String category) entry.category = category;
			// Only an exact Boolean.TRUE enables the module; a missing or non-boolean value loads
			// false.
			entry.lifecycle.loadPreference(Boolean.TRUE.equals(row.get("enabled")));
			// The row must carry a numeric keybind; a missing one fails with NullPointerException.
			entry.keybind = ((Number) row.get("keybind")).intValue();
			@SuppressWarnings("unchecked")
			List<Object> settings = (List<Object>) row.get("settings");
			List<Object> visible = new ArrayList<>();
			for (Object item : settings) {
				@SuppressWarnings("unchecked")
				Map<String, Object> setting = (Map<String, Object>) item;
				if (entry.module.settingVisible((String) setting.get("name"))) visible.add(item);
				// Keybind defaults are recorded whether or not the setting is visible;
				// restoreSettings falls back to them.
				if ("Keybind".equals(setting.get("type"))) {
					entry.keyDefaults.put((String) setting.get("name"),
						((Number) setting.get("default")).intValue());
				}
			}
			// The catalog row is mutated only when at least one setting was hidden.
			if (visible.size() != settings.size()) row.put("settings", visible);
			ordered.put(name, entry);
		}
		modules.clear();
		modules.putAll(ordered);
	}

	/**
	 * Collects placements from modules whose package is present and that are not suspended,
	 * whether or not they are active.
	 */
	private List<HudPlacement> editorPlacements() {
		List<HudPlacement> placements = new ArrayList<>();
		for (Entry entry : modules.values()) {
			if (entry.packagePresent && !entry.suspended) placements.addAll(entry.module.hudPlacements());
		}
		return placements;
	}

	List<HudPlacement> editorPlacements(String name) {
		Entry entry = modules.get(name);
		return entry != null && entry.packagePresent && !entry.suspended
			? entry.module.hudPlacements() : Collections.emptyList();
	}

	/** Registers one portable module before session start. */
	public void register(PortableModule module) {
		register(module, false, 0, false);
	}

	/**
	 * The descriptor may decline for this release or adapter, in which case the name is recorded
	 * as a rejection instead of throwing.
	 */
	public void register(PortableModule module, boolean enabled, int keybind, boolean sessionOnly) {
		if (phase != Phase.NEW)
			throw new IllegalStateException("Registration has finished");
		PortableModuleDescriptor descriptor = module.descriptor();
		String name = descriptor.name();
		if (modules.containsKey(name) || rejections.containsKey(name))
			throw new IllegalArgumentException("Duplicate module " + name);
		String reason = descriptor.unavailableReason(host.releaseId(), adapter);
		if (reason == null) {
			modules.put(name, new Entry(module, enabled, keybind, sessionOnly));
		} else {
			rejections.put(name, reason);
		}
	}

	public Map<String, String> rejectionReasons() {
		return Collections.unmodifiableMap(rejections);
	}

	/**
	 * Order matters: package presence must be known before modules are configured, and settings
	 * must be restored before configure runs. Lifecycles are synced, then the menu control is
	 * registered and runtime defaults remembered, and only then does the phase become RUNNING and
	 * the package folder start.
	 */
	public void start() throws Exception {
		if (phase != Phase.NEW || stopping)
			throw new IllegalStateException("Session already started or stopped");
		phase = Phase.STARTING;
		officialPackages = new OfficialPackages();
		installedOfficial = officialPackages.installed();
		document = storage.load();
		Map<String, Object> preferences = section(document, "modules");
		for (Map.Entry<String, Entry> row : modules.entrySet()) {
			Entry entry = row.getValue();
			// Session-only modules read stored data only when their settings persist. They never
			// load a stored enabled flag.
			if (!entry.sessionOnly || entry.module.persistentSessionSettings()) {
				Map<String, Object> saved = section(preferences, row.getKey());
				restoreSettings(entry, row.getKey(), saved);
				if (!entry.sessionOnly && saved.get("enabled") instanceof Boolean enabled) {
					entry.lifecycle.loadPreference(enabled);
				}
			}
			entry.packagePresent = hasOfficialPackage(row.getKey());
			// An absent package skips configure and marks the entry detached, so a later refresh
			// does not retire it again.
			if (entry.packagePresent) entry.configure();
			else entry.detached = true;
		}
		Map<String, Object> gui = section(document, "gui");
		this.storedMenuKey = new StoredBinding(gui, "menuKey", RIGHT_SHIFT);
		this.storedEditorKey = new StoredBinding(gui, "hudEditorKey", 0);
		this.menuKey = this.storedMenuKey.value();
		this.hudEditorKey = this.storedEditorKey.value();
		this.view.loadGui(gui);
		this.view.menuKeyChanged(menuKey);
		// The accent is read straight from modules.HUD.settings.Accent, so it applies even without
		// a registered HUD module. When it is absent, null is passed through to fromJson.
		Object savedAccent = null;
		Object hud = preferences.get("HUD");
		if (hud instanceof Map<?, ?> hudPreference) {
			Object settings = hudPreference.get("settings");
			if (settings instanceof Map<?, ?> values) savedAccent = values.get("Accent");
		}
		applyAccent(savedAccent);
		// Each module's sync failure is logged and start continues with the next module.
		for (Entry entry : modules.values()) syncSafely(entry, entry.lifecycle.requested());
		if (adapter.screens().supports(ScreenKind.CLICK_GUI)) {
			try {
				// If registration throws UnsupportedOperationException, menuControl stays null and
				// gameplayKey opens the menu on menu-key presses itself.
				menuControl = adapter.input().register("Open Neutron Menu",
					RIGHT_SHIFT, () -> menuKey, this::menuRebound, this::queueMenuPress);
			} catch (UnsupportedOperationException unavailable) {
				host.log("Using normalized menu presses because vanilla Controls are unavailable");
			}
		}
		// Called while still STARTING; snapshot does not check the phase.
		storage.rememberRuntimeDefaults(snapshot());
		saveOnClose = true;
		phase = Phase.RUNNING;
		packageFolder.start();
	}

	/**
	 * entry.settings becomes the stored map itself, so later edits land directly in the document.
	 */
	private void restoreSettings(Entry entry, String module, Map<String, Object> saved) {
		if (entry == null || saved == null) return;
		entry.unresolvedSettings.clear();
		entry.settings = section(saved, "settings");
		// Ping settings are migrated in place before keybind checks.
		if ("Ping".equals(module)) PingText.migrate(entry.settings);
		// A stored Keybind value that StoredBinding.exactCode cannot resolve is replaced by its
		// catalog default at runtime. The stored original is kept in unresolvedSettings so
		// snapshot writes it back unchanged.
		for (Map.Entry<String, Integer> key : entry.keyDefaults.entrySet()) {
			String name = key.getKey();
			if (entry.settings.containsKey(name) && StoredBinding.exactCode(entry.settings.get(name)) == null) {
				// Copies the map before the first replacement so the document keeps the original
				// value.
				if (entry.unresolvedSettings.isEmpty()) entry.settings = new LinkedHashMap<>(entry.settings);
				entry.unresolvedSettings.put(name, entry.settings.get(name));
				entry.settings.put(name, key.getValue());
			}
		}
		// Reads "keybind" with the current keybind as default, so an unsaved module keeps its
		// catalog binding.
		entry.storedKey = new StoredBinding(saved, "keybind", entry.keybind);
		entry.keybind = entry.storedKey.value();
	}

	/**
	 * Only valid for a catalog-built session; with any other view the cast throws
	 * ClassCastException.
	 */
	public void enableProfiles(Path file, List<Map<String, Object>> catalog) {
		((PortableClickGui) this.view).setProfiles(profiles(
			NamedProfiles.launcherRoot(), file, catalog));
	}

	NamedProfiles profiles(Path root, Path file, List<Map<String, Object>> catalog) {
		return new NamedProfiles(root, releaseId(), file, new NamedProfiles.Runtime() {
			@Override public List<Map<String, Object>> catalog() {
				// Offers only present modules whose settings persist, plus one menu row per
				// package HUD.
				List<Map<String, Object>> available = new ArrayList<>();
				for (Map<String, Object> row : catalog) {
					String name = (String) row.get("name");
					Entry entry = PortableSession.this.modules.get(name);
					if (entry != null && entry.packagePresent
						&& (!entry.sessionOnly || entry.module.persistentSessionSettings())) {
						available.add(row);
					}
				}
				for (String id : PortableSession.this.packageRows.keySet()) {
					available.add(PackageHudSettings.menu(id));
				}
				return available;
			}
			@Override public Map<String, Object> current() {
				// Throws unless running, so the current profile can only be captured from a live
				// session.
				PortableSession.this.requireRunning();
				return PortableSession.this.snapshot();
			}
			@Override public void switching(boolean active) { PortableSession.this.switchingProfile = active; }
			@Override public void flush() throws IOException { PortableSession.this.storage.flush(); }
			// Captures the keybind and accent at call time. The returned runnable restores them
			// along with the previous settings row.
			@Override public Runnable rollback(String name, Map<String, Object> previous) {
				int keybind = PortableSession.this.entry(name).keybind;
				int accent = PortableSession.this.palette.accentSetting().get();
				return () -> {
					PortableSession.this.entry(name).keybind = keybind;
					restore(name, previous);
					if ("HUD".equals(name)) PortableSession.this.applyAccent(accent);
				};
			}
			// Re-reads settings from the row and reconfigures the module. Session-only modules
			// keep their enabled state. If the lifecycle ends in a different requested state than
			// the row asks for, it throws.
			@Override public void restore(String name, Map<String, Object> row) {
				if (row == null) return;
				Entry entry = PortableSession.this.entry(name);
				PortableSession.this.restoreSettings(entry, name, row);
				entry.configure();
				if ("HUD".equals(name)) PortableSession.this.applyAccent(entry.settings.get("Accent"));
				if (entry.sessionOnly) return;
				boolean enabled = Boolean.TRUE.equals(row.get("enabled"));
				entry.sync(enabled);
				if (entry.lifecycle.requested() != enabled) {
					throw new IllegalStateException(name + " declined the profile setting");
				}
			}
		});
	}

	/**
	 * Called by the registered input control. It clears the stored binding so the new int is
	 * saved, and persists only while running.
	 */
	private void menuRebound(int value) {
		this.storedMenuKey = null;
		menuKey = value;
		view.menuKeyChanged(value);
		if (running()) persist();
	}

	/**
	 * Ignored when the session is not running, no menu key is bound or a screen is open. Otherwise
	 * the open is deferred to the next tick's drain.
	 */
	private void queueMenuPress() {
		if (running() && menuKey != 0 && !adapter.game().isScreenOpen())
			pending.add(() -> openMenu(false));
	}

	/**
	 * Returns the existing child map, or inserts and returns a new empty one. Reading therefore
	 * adds the key to the parent, and a non-map value under that key is replaced.
	 */
	private static Map<String, Object> section(Map<String, Object> parent, String key) {
		Object value = parent.get(key);
		if (value instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, Object> cast = (Map<String, Object>) value;
			return cast;
		}
		Map<String, Object> child = new LinkedHashMap<>();
		parent.put(key, child);
		return child;
	}

	/**
	 * Rejected names are not in modules, so they throw here as unknown.
	 */
	private Entry entry(String name) {
		Entry entry = modules.get(name);
		if (entry == null)
			throw new IllegalArgumentException("Unknown module " + name);
		return entry;
	}

	public boolean enabled(String name) {
		Entry entry = entry(name);
		// Reports the requested state, ignoring suspension; it is false whenever the package is
		// absent.
		return entry.packagePresent && entry.lifecycle.requested();
	}

	public int keybind(String name) {
		return entry(name).keybind;
	}

	public void setEnabled(String name, boolean value) {
		requireRunning();
		Entry entry = entry(name);
		// Failures are logged rather than thrown, and the change is not persisted here.
		syncSafely(entry, value);
	}

	/** Suspends or resumes a module without changing its requested state. */
	public void setSuspended(String name, boolean value) {
		requireRunning();
		Entry entry = entry(name);
		entry.suspended = value;
		// Re-syncs with the unchanged request; Entry.sync passes !suspended as the second
		// lifecycle argument.
		syncSafely(entry, entry.lifecycle.requested());
	}

	public void setKeybind(String name, int binding) {
		requireRunning();
		// Clears the stored binding so snapshot saves the new int. Nothing is persisted here.
		entry(name).storedKey = null;
		entry(name).keybind = binding;
	}

	/**
	 * Pushes the parsed accent to the view and to every HUD module. It returns whether the stored
	 * setting value changed; for example, re-applying the current value returns false.
	 */
	private boolean applyAccent(Object value) {
		int previous = palette.accentSetting().get();
		palette.accentSetting().fromJson(value);
		int accent = palette.accent();
		view.accentChanged(accent, palette.onAccent());
		for (Entry entry : modules.values()) {
			if (entry.module instanceof HudModule hud) hud.setAccent(accent);
		}
		return previous != palette.accentSetting().get();
	}

	public void setSetting(String name, String key, Object value) {
		requireRunning();
		if ("HUD".equals(name) && "Accent".equals(key)) {
			// The accent is stored even when no HUD module is registered.
			Map<String, Object> settings = section(section(section(document, "modules"), name), "settings");
			settings.put(key, value);
			if (applyAccent(value)) {
				Map<String, Object> style = section(section(document, "gui"), "style");
				Object preset = style.get("preset");
				// Only a missing, Classic or Modern preset is switched to Custom, and base records
				// the preset being left; for example, a null preset becomes base Modern with
				// preset Custom.
				if (preset == null || "Classic".equals(preset) || "Modern".equals(preset)) {
					style.put("base", preset == null ? "Modern" : preset);
					style.put("preset", "Custom");
				}
			}
			// Without a registered HUD module the accent is only stored, and entry() below is
			// never reached.
			if (!modules.containsKey(name)) return;
		}
		Entry entry = entry(name);
		// An explicit edit discards the unresolved stored value, so the new value is what gets
		// saved.
		entry.unresolvedSettings.remove(key);
		// The module may normalize the value through editSetting before it is stored and the
		// module reconfigured.
		entry.settings.put(key, entry.module.editSetting(key, value));
		entry.configure();
	}

	Object settingValue(String name, String key, Object fallback) {
		Entry entry = entry(name);
		// The module sees the stored value, or the caller's fallback when the key is absent.
		return entry.module.settingValue(key, entry.settings.getOrDefault(key, fallback));
	}

	List<String> settingChoices(String name, String key, List<String> defaults) {
		return entry(name).module.settingChoices(key, defaults);
	}

	public Map<String, Object> settings(String name) {
		// A read-only view of the live map, which also reflects later edits.
		return Collections.unmodifiableMap(entry(name).settings);
	}

	public int menuKey() {
		return menuKey;
	}

	public void setMenuKey(int binding) {
		requireRunning();
		this.storedMenuKey = null;
		// Clears the stored binding and updates the view but does not persist.
		menuKey = binding;
		this.view.menuKeyChanged(binding);
	}

	public int hudEditorKey() {
		return hudEditorKey;
	}

	public void setHudEditorKey(int binding) {
		requireRunning();
		this.storedEditorKey = null;
		hudEditorKey = binding;
	}

	/**
	 * Used by the menu's manual save action: it logs and returns false instead of throwing.
	 */
	private boolean saveManually() {
		try {
			save();
			return true;
		} catch (IOException | RuntimeException | LinkageError failure) {
			host.log("Manual settings save failed", failure);
			return false;
		}
	}

	/**
	 * Writes synchronously through storage; skipped during a profile switch.
	 */
	public void save() throws IOException {
		requireRunning();
		if (!this.switchingProfile) this.storage.save(snapshot());
	}

	public void requestSave() throws IOException {
		requireRunning();
		if (!this.switchingProfile) this.storage.requestSave(snapshot());
	}

	/**
	 * Writes into the loaded document and returns it. Session-only modules with persistent
	 * settings always save enabled as false.
	 */
	private Map<String, Object> snapshot() {
		Map<String, Object> preferences = section(document, "modules");
		for (Map.Entry<String, Entry> row : modules.entrySet()) {
			Entry entry = row.getValue();
			if (entry.sessionOnly && !entry.module.persistentSessionSettings()) continue;
			Map<String, Object> saved = section(preferences, row.getKey());
			saved.put("enabled", !entry.sessionOnly && entry.lifecycle.requested());
			// StoredBinding.persist is given the current code, so an untouched binding keeps its
			// stored form.
			saved.put("keybind", entry.storedKey == null ? Integer.valueOf(entry.keybind) : entry.storedKey.persist(entry.keybind));
			if (entry.unresolvedSettings.isEmpty()) {
				// Without unresolved values the live map itself is stored. Otherwise a merged copy
				// overlays the original stored values for unresolved keybinds.
				saved.put("settings", entry.settings);
			} else {
				Map<String, Object> settings = new LinkedHashMap<>(entry.settings);
				settings.putAll(entry.unresolvedSettings);
				saved.put("settings", settings);
			}
		}
		Map<String, Object> gui = section(document, "gui");
		this.view.saveGui(gui);
		gui.put("menuKey", this.storedMenuKey == null ? Integer.valueOf(menuKey) : this.storedMenuKey.persist(menuKey));
		gui.put("hudEditorKey",
			this.storedEditorKey == null ? Integer.valueOf(hudEditorKey) : this.storedEditorKey.persist(hudEditorKey));
		return document;
	}

	/**
	 * Does nothing unless running. I/O failures are logged, while runtime exceptions from
	 * requestSave propagate.
	 */
	void persist() {
		if (!running())
			return;
		try {
			requestSave();
		} catch (IOException failure) {
			host.log("Could not save session preferences", failure);
		}
	}

	private boolean running() {
		return !stopping && phase == Phase.RUNNING;
	}

	private void requireRunning() {
		if (!running())
			throw new IllegalStateException("Session is not running");
	}

	private void disableFailedModule(Entry entry, Throwable failure) {
		try {
			// A cleanup failure is attached to the original as suppressed, unless it is the same
			// throwable.
			entry.sync(false);
		} catch (RuntimeException | LinkageError cleanup) {
			if (cleanup != failure) failure.addSuppressed(cleanup);
		}
		host.log("Module callback failed for " + entry.module.descriptor().name(), failure);
	}

	/**
	 * Stops calling modules once the session stops mid-loop. A failing module is disabled and the
	 * rest still run; it returns false if any callback threw.
	 */
	private boolean dispatch(Consumer<PortableModule> callback) {
		boolean completed = true;
		for (Entry entry : modules.values()) {
			if (entry.lifecycle.active() && running()) {
				try {
					callback.accept(entry.module);
				} catch (RuntimeException | LinkageError failure) {
					completed = false;
					disableFailedModule(entry, failure);
				}
			}
		}
		return completed;
	}

	@Override
	public void tick() {
		if (!running())
			return;
		if (this.view instanceof PortableClickGui portable) portable.tick();
		// Opens the menu only on the tick where the key goes from up to down while the title
		// screen is shown.
		if (this.accounts != null && this.menuKey != 0) {
			boolean down = this.adapter.input().down(this.menuKey);
			if (down && !this.titleKeyDown && this.accounts.title()
				&& this.adapter.screens().supports(ScreenKind.CLICK_GUI)) {
				adapter.screens().open(ScreenKind.CLICK_GUI);
			}
			this.titleKeyDown = down;
		}
		refreshOfficialPackages();
		try {
			while (running() && !pending.isEmpty()) {
				try {
					pending.remove().run();
				} catch (RuntimeException | LinkageError failure) {
					host.log("Queued input callback failed", failure);
				}
			}
		} finally {
			// Anything still queued after the session stops mid-drain, or after an Error escapes,
			// is discarded.
			pending.clear();
		}
		packageFolder.applyChanges(this::installPackage, this::removePackage);
		boolean completed = dispatch(PortableModule::tick);
		// The counter is incremented before the comparison, so persist runs on every 600th running
		// tick and the count then restarts at 0.
		if (++this.checkpointTicks >= 600) {
			this.checkpointTicks = 0;
			persist();
		}
		if (smoke && !tickObserved && completed && running() && adapter.game().isInWorld()) {
			host.log("smoke tick release=" + host.releaseId() + " owner=" + host.clientClass().getName());
			tickObserved = true;
		}
	}

	private void refreshOfficialPackages() {
		Set<String> next = officialPackages.installed();
		// Identity comparison: a new set instance, even with equal contents, triggers
		// reconciliation.
		if (next == installedOfficial && !retryPackageChange) return;
		installedOfficial = next;
		retryPackageChange = false;
		for (Map.Entry<String, Entry> row : modules.entrySet()) {
			String name = row.getKey();
			if (packageRows.containsKey(name)) continue;
			Entry entry = row.getValue();
			boolean present = hasOfficialPackage(name);
			// Skips entries already in the right state: present and attached, or absent and
			// detached.
			if (present && entry.packagePresent || !present && entry.detached) continue;
			try {
				// An entry that is neither present nor detached is retired first, before any
				// re-attachment.
				if (!entry.detached && !entry.packagePresent) entry.retire();
				if (present) {
					entry.configure();
					entry.detached = false;
					entry.packagePresent = true;
					syncSafely(entry, entry.lifecycle.requested());
				} else {
					// Only session-only modules lose their preference when the
					// package goes away.
					entry.packagePresent = false;
					if (entry.sessionOnly) entry.lifecycle.loadPreference(false);
					entry.retire();
				}
			} catch (RuntimeException | LinkageError failure) {
				retryPackageChange = true;
				host.log("Could not reconcile official module " + name, failure);
			}
		}
		// The view and storage are notified on every reconciliation pass, even when no module
		// changed. A storage failure schedules a retry.
		if (this.view instanceof PortableClickGui portable) portable.catalogChanged();
		try {
			this.storage.catalogChanged();
		} catch (IOException failure) {
			retryPackageChange = true;
			host.log("Could not publish changed module catalog", failure);
		}
	}

	/**
	 * Persists first so the package's last state is saved. The module is then deactivated but not
	 * detached.
	 */
	private void removePackage(String id) {
		if (!packageRows.containsKey(id)) return;
		persist();
		if (this.view instanceof PortableClickGui portable) portable.packageRemoved(id);
		packageRows.remove(id);
		modules.remove(id).deactivate();
	}

	private void installPackage(HudPackage spec) {
		// A known package id only updates the existing PackageHud with the new spec.
		if (packageRows.containsKey(spec.id)) {
			((PackageHud) modules.get(spec.id).module).update(spec);
			return;
		}
		// Ids that collide with a registered or rejected module are ignored.
		if (modules.containsKey(spec.id) || rejections.containsKey(spec.id)) return;
		PackageHud hud = new PackageHud(this.adapter.game(), spec);
		hud.setAccent(this.palette.accent());
		Map<String, Object> saved = section(section(document, "modules"), spec.id);
		// Enabled state, keybind and settings come from the document under the package id, so
		// removal and reinstallation keep them.
		Entry entry = new Entry(hud, Boolean.TRUE.equals(saved.get("enabled")), 0, false);
		entry.storedKey = new StoredBinding(saved, "keybind", 0);
		entry.keybind = entry.storedKey.value();
		entry.category = "Hud";
		entry.settings = section(saved, "settings");
		entry.configure();
		modules.put(spec.id, entry);
		syncSafely(entry, entry.lifecycle.requested());
		packageRows.put(spec.id, new SessionMenu(this, PackageHudSettings.menu(spec.id)));
		if (this.view instanceof PortableClickGui portable) portable.catalogChanged();
	}

	/**
	 * Returns the first current kind in enum order, or null when none is current.
	 */
	private ScreenKind currentScreen() {
		for (ScreenKind kind : ScreenKind.values())
			if (this.adapter.screens().isCurrent(kind))
				return kind;
		return null;
	}

	private void openMenu(boolean editor) {
		// Does nothing while any screen is open. The HUD editor is entered only if CLICK_GUI
		// actually became current.
		if (this.adapter.game().isScreenOpen() || !this.adapter.screens().supports(ScreenKind.CLICK_GUI))
			return;
		this.adapter.screens().open(ScreenKind.CLICK_GUI);
		if (editor && this.adapter.screens().isCurrent(ScreenKind.CLICK_GUI))
			this.view.editHud();
	}

	private void syncSafely(Entry entry, boolean enabled) {
		try {
			entry.sync(enabled);
		} catch (RuntimeException | LinkageError failure) {
			host.log("Module toggle failed for " + entry.module.descriptor().name(), failure);
		}
	}

	@Override
	public boolean claimsQuickplayKey(int binding) {
		// The menu key, the HUD editor key, unbound keys and Quickplay's own toggle key are never
		// claimed.
		if (!running() || binding == 0 || binding == menuKey || binding == hudEditorKey) return false;
		Entry entry = modules.get("Quickplay");
		return entry != null && entry.lifecycle.active() && binding != entry.keybind
			&& entry.module.claimsGameplayKey(binding);
	}

	/**
	 * Runs from the pending queue on tick, so the screen check is repeated at that point.
	 */
	private void gameplayKey(int binding, boolean pressed, boolean repeat) {
		if (this.adapter.game().isScreenOpen() || binding == 0)
			return;
		boolean press = pressed && !repeat;
		if (binding == menuKey || binding == hudEditorKey) {
			// A registered menu control opens the menu itself.
			if (press && (binding != menuKey || menuControl == null)) {
				openMenu(binding != menuKey);
			}
			return;
		}
		boolean changed = false;
		for (Entry entry : modules.values()) {
			if (!entry.packagePresent) continue;
			// A module whose keybind matches is toggled on press and does not receive the key
			// itself. Other active modules receive every event, including releases and repeats.
			if (binding == entry.keybind) {
				if (press) {
					syncSafely(entry, !entry.lifecycle.requested());
					changed = true;
				}
			} else if (entry.lifecycle.active()) {
				try {
					entry.module.key(binding, pressed, repeat);
				} catch (RuntimeException | LinkageError failure) {
					disableFailedModule(entry, failure);
				}
			}
		}
		if (changed)
			persist();
	}

	@Override
	public void key(int binding, boolean pressed, boolean repeat) {
		screenKey(binding, pressed, repeat, 0);
	}

	@Override
	public boolean consumeNativeKey(int binding, boolean pressed, boolean repeat,
		int modifiers) {
		boolean active = running();
		ScreenKind current = active ? currentScreen() : null;
		boolean editor = this.replayScreen instanceof ReplayEditor;
		// Only a ReplayEditor on the current REPLAY screen can consume a native key, via its
		// library rename handling.
		boolean consumed = active && current == ScreenKind.REPLAY && editor
			&& ((ReplayEditor) this.replayScreen).consumeLibraryRename(
				ScreenKind.REPLAY, binding, pressed, repeat, modifiers);
		return consumed;
	}

	@Override
	public void screenKey(int binding, boolean pressed, boolean repeat, int modifiers) {
		if (!running())
			return;
		// With a known screen current, keys go to that screen. With no screen open at all, they
		// are queued as gameplay keys.
		ScreenKind kind = currentScreen();
		if (kind != null) {
			SessionScreen target = screenView(kind);
			// While the emote wheel is the target, it receives the key both as an emote key and as
			// a screen key.
			if (kind == ScreenKind.CLICK_GUI && target != this.view) {
				this.emotes.key(binding, pressed, repeat);
			}
			target.key(kind, binding, pressed, repeat, modifiers);
		} else if (!this.adapter.game().isScreenOpen())
			pending.add(() -> gameplayKey(binding, pressed, repeat));
	}

	@Override
	public void pointer(float x, float y, int button, boolean pressed) {
		if (!running())
			return;
		ScreenKind kind = currentScreen();
		if (kind != null) {
			SessionScreen target = screenView(kind);
			if (kind == ScreenKind.CLICK_GUI && target != this.view) {
				// Pointer buttons reach the emote wheel as negative key codes: button 0 becomes
				// -100 and button 1 becomes -99.
				this.emotes.key(-100 + button, pressed, false);
			}
			target.pointer(kind, x, y, button, pressed);
		} else if (!this.adapter.game().isScreenOpen())
			dispatch(module -> module.pointer(x, y, button, pressed));
	}

	@Override
	public void text(int codePoint) {
		if (!running())
			return;
		ScreenKind kind = currentScreen();
		if (kind != null)
			screenView(kind).text(kind, codePoint);
	}

	@Override
	public void scroll(float x, float y, double lines) {
		if (!running())
			return;
		ScreenKind kind = currentScreen();
		if (kind != null)
			screenView(kind).scroll(kind, x, y, lines);
	}

	@Override
	public void hud(Frame frame) {
		// Skips drawing while the HUD editor is active, because screen() draws module HUDs under
		// the menu then.
		if (!running() || !adapter.game().isInWorld() || view.editingHud() || !drawable(frame))
			return;
		RenderBackend render = adapter.render();
		Canvas canvas = render.begin(frame);
		boolean completed;
		try {
			PortableModule owner = hudOwner();
			completed = dispatch(module -> {
				if (owner == null || module == owner) {
					module.hud(canvas, frame);
				}
			});
		} finally {
			// The canvas is always ended, even if a callback throws an Error.
			render.end(canvas);
		}
		if (smoke && !hudObserved && completed && running()) {
			host.log("smoke hud release=" + host.releaseId() + " owner=" + host.clientClass().getName());
			hudObserved = true;
		}
	}

	@Override
	public void screen(ScreenKind kind, Frame frame, float x, float y) {
		if (!running() || !adapter.screens().isCurrent(kind) || !drawable(frame))
			return;
		RenderBackend render = adapter.render();
		Canvas canvas = render.begin(frame);
		try {
			// In the HUD editor, placement measurements are cleared and every active module's HUD
			// is redrawn before the menu.
			if (kind == ScreenKind.CLICK_GUI && view.editingHud() && adapter.game().isInWorld()) {
				for (HudPlacement part : editorPlacements())
					part.clearMeasurement();
				dispatch(module -> module.hud(canvas, frame));
			}
			screenView(kind).draw(kind, canvas, frame, x, y);
		} finally {
			render.end(canvas);
		}
		if (smoke && !screenObserved && running() && kind == ScreenKind.CLICK_GUI) {
			host.log("smoke screen release=" + host.releaseId() + " owner=" + host.clientClass().getName());
			screenObserved = true;
		}
	}

	/**
	 * A frame with zero width or height is never drawn.
	 */
	private static boolean drawable(Frame frame) {
		return frame.pixelWidth() > 0 && frame.pixelHeight() > 0;
	}

	@Override
	public void closed(ScreenKind kind) {
		// Also delivered during CLOSING, so screens closed by close() still reach their views.
		if (phase != Phase.RUNNING && phase != Phase.CLOSING)
			return;
		SessionScreen recipient = screenView(kind);
		if (kind == ScreenKind.CLICK_GUI && recipient != this.view) {
			// Closing the emote wheel neither closes the menu view nor saves.
			this.emotes.closed();
		} else {
			recipient.closed(kind);
			// Saves only while running, so menu closes triggered by close() do not save here.
			if (running() && kind == ScreenKind.CLICK_GUI) {
				try {
					save();
				} catch (IOException failure) {
					host.log("Could not save preferences on menu close", failure);
				}
			}
		}
	}

	@Override
	public void resourcesReloaded() {
		if (running()) {
			this.view.resourcesReloaded();
			adapter.render().invalidateResources();
			adapter.feature(SkinLayers.class).ifPresent(SkinLayers::invalidate);
		}
	}

	/**
	 * Makes running() false at once, which stops dispatch, queued input and setters, without any
	 * teardown.
	 */
	public void quiesce() {
		stopping = true;
	}

	@Override
	public void close() throws Exception {
		if (phase == Phase.CLOSED)
			return;
		quiesce();
		if (this.view instanceof PortableClickGui portable) portable.finishProfiles();
		Throwable failure = null;
		phase = Phase.CLOSING;
		this.localCosmetics.clearAll();
		pending.clear();
		if (packageFolder != null) {
			try {
				packageFolder.close();
				packageFolder = null;
			} catch (RuntimeException | LinkageError cleanup) {
				failure = cleanup;
			}
		}
		if (officialPackages != null) {
			try {
				officialPackages.close();
				officialPackages = null;
			} catch (RuntimeException | LinkageError cleanup) {
				failure = collect(failure, cleanup);
			}
		}
		if (!viewReleased) {
			try {
				view.release();
				viewReleased = true;
			} catch (RuntimeException | LinkageError cleanup) {
				failure = collect(failure, cleanup);
			}
		}
		for (ScreenKind kind : ScreenKind.values()) {
			try {
				if (adapter.screens().isCurrent(kind)) {
					adapter.screens().closeIfCurrent(kind);
					// A screen that remains current after closeIfCurrent is counted as a failure.
					if (adapter.screens().isCurrent(kind))
						throw new IllegalStateException("Still open: " + kind);
				}
			} catch (RuntimeException | LinkageError cleanup) {
				failure = collect(failure, cleanup);
			}
		}
		if (menuControl != null) {
			try {
				menuControl.close();
				menuControl = null;
			} catch (Exception | LinkageError cleanup) {
				failure = collect(failure, cleanup);
			}
		}
		Throwable saveError = null;
		// Saves after screens and the menu control are gone but before modules deactivate. A save
		// failure keeps saveOnClose set, so a retry saves again.
		if (saveOnClose) {
			try {
				storage.save(snapshot());
				saveOnClose = false;
			} catch (IOException | RuntimeException | LinkageError saveFailure) {
				failure = collect(failure, saveFailure);
				saveError = saveFailure;
			}
		}
		List<Entry> order = new ArrayList<>(modules.values());
		// Deactivates every module in reverse map order, then detaches the ones not yet detached
		// in reverse order too.
		for (int i = order.size() - 1; i >= 0; i--) {
			try {
				order.get(i).deactivate();
			} catch (RuntimeException | LinkageError cleanup) {
				failure = collect(failure, cleanup);
			}
		}
		for (int i = order.size() - 1; i >= 0; i--) {
			Entry entry = order.get(i);
			if (!entry.detached) {
				try {
					entry.module.detach();
					entry.detached = true;
				} catch (RuntimeException | LinkageError cleanup) {
					failure = collect(failure, cleanup);
				}
			}
		}
		// The save failure is logged at most once across retries, in addition to being thrown.
		if (saveError != null && !closeSaveFailureLogged) {
			closeSaveFailureLogged = true;
			host.log("Could not save session preferences", saveError);
		}
		// The first failure is rethrown with later ones suppressed. Only Exceptions and
		// LinkageErrors are ever collected, so the cast holds.
		if (failure instanceof Exception exception)
			throw exception;
		if (failure != null)
			throw (LinkageError) failure;
		phase = Phase.CLOSED;
	}

	/**
	 * Keeps the first failure and attaches later ones as suppressed, skipping self-suppression.
	 */
	private static Throwable collect(Throwable first, Throwable next) {
		if (first == null) return next;
		if (first != next) first.addSuppressed(next);
		return first;
	}

	/**
	 * Per-module runtime state. settings usually aliases a section of the stored document, and
	 * detached tracks whether module.detach has already run.
	 */
	private final class Entry {

		final PortableModule module;
		final boolean sessionOnly;
		Map<String, Object> settings = new LinkedHashMap<>();
		final Map<String, Integer> keyDefaults = new LinkedHashMap<>();
		final Map<String, Object> unresolvedSettings = new LinkedHashMap<>();
		String category = "";
		final ModuleLifecycle lifecycle;
		boolean suspended;
		boolean packagePresent = true;
		boolean detached;
		int keybind;
		StoredBinding storedKey;

		Entry(PortableModule module, boolean enabled, int keybind, boolean sessionOnly) {
			this.module = module;
			// The lifecycle starts with the given requested state and invokes the module's enable
			// and disable.
			this.lifecycle = new ModuleLifecycle(enabled, false, module::enable, module::disable);
			this.keybind = keybind;
			this.sessionOnly = sessionOnly;
		}

		/**
		 * Each reconfigure rebinds HUD placement visibility to the lifecycle, and visibility
		 * toggles go through syncSafely, so failures are only logged.
		 */
		void configure() {
			module.configure(settings);
			for (HudPlacement part : module.hudPlacements())
				part.bindModuleVisibility(lifecycle::active,
					enabled -> syncSafely(this, enabled));
		}

		void sync(boolean requested) {
			// Without a package present the request is ignored. Otherwise the module may be active
			// only when it is not suspended.
			if (packagePresent) lifecycle.synchronize(requested, !suspended);
		}

		/**
		 * Deactivates and detaches the module at most once; after this, refresh treats the entry
		 * as absent.
		 */
		void retire() {
			deactivate();
			if (!detached) {
				module.detach();
				detached = true;
			}
		}

		void deactivate() {
			lifecycle.deactivate();
		}
	}
}
