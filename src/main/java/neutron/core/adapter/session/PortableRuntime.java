/*
 * Builds and runs the portable modules of a modern session on top of a PortableSession, whose
 * SessionConfig routes preferences, saves and catalog changes through a DocumentWriter and the
 * SessionPublication. The constructor enables profiles and local capes. start, which runs on the
 * client thread, registers the built-ins, replay capture and viewer, badges and service-loaded
 * features, rewrites their catalog rows, applies defaults, starts the session and publishes the
 * catalog before setting active. While active, saves and catalog changes republish the installed
 * catalog; close closes the session and then the badges.
 */
package neutron.core.adapter.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.DocumentWriter;
import neutron.core.net.HttpTransport;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.badges.PortableBadges;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.PortableSession;
import neutron.core.portable.session.SessionConfig;
import neutron.core.replay.modern.ReplayCaptureModule;
import neutron.core.replay.modern.ReplayExport;
import neutron.core.replay.modern.ReplayViewer;
import neutron.spi.Host;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayFrameCapture;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.WorldOverlay;

/**
 * Hosts the portable modules of a modern session, publishes their catalog and owns their ordered
 * teardown. Settings persistence goes through a {@link SessionConfig}.
 */
final class PortableRuntime implements ModernLifecycle.Runtime {
    private final Host host;
    private final VersionAdapter adapter;
  private final PortableSession session;
    /**
     * Mutable rows parsed from the bundled catalog; start rewrites descriptions and settings in
     * place, and installedCatalog writes availability fields into them.
     */
    private final List<Map<String, Object>> catalog;
    private final SessionPublication publication;
    /**
     * Set in start only when badges are available and null otherwise, which the emote callback and
     * close both check.
     */
    private PortableBadges badges;
    /**
     * Becomes true only at the end of start, after the first publish; until then catalog changes
     * and save requests do not publish.
     */
    private boolean active;

    PortableRuntime(
            Host host, VersionAdapter adapter, Path config,
            SessionPublication publication, List<Map<String, Object>> catalog,
            Map<String, Object> preferences) {
        this.host = host;
        this.adapter = adapter;
        this.publication = publication;
        this.catalog = catalog;
    this.session = new PortableSession(host, adapter, new SessionConfig() {
      // Created by rememberRuntimeDefaults; flush, save and request all dereference it, so that
      // call must come first.
      private DocumentWriter writer;

      @Override public Map<String, Object> load() { return preferences; }

      @Override
      public void rememberRuntimeDefaults(Map<String, Object> document) throws IOException {
        // The runtime defaults are recorded in the document before the writer for the config path
        // is created from it.
        ConfigDocument.rememberRuntimeDefaults(document);
        writer = ConfigDocument.writer(config, document);
      }

      @Override public void flush() throws IOException { writer.flush(); }

            @Override
            public void catalogChanged() throws IOException {
                // Before start, the catalog is published by start() itself.
                if (active) PortableRuntime.this.publish();
            }

      @Override
      public void save(Map<String, Object> document) throws IOException {
        // A forced request followed by flushing both the writer and the publication completes the
        // save before returning, unlike requestSave, which only calls request with force off and
        // flushes nothing.
        request(document, true);
        writer.flush();
        publication.flush();
      }

      @Override
      public void requestSave(Map<String, Object> document) { request(document, false); }

      private void request(Map<String, Object> document, boolean force) {
        writer.request(document, force);
        // A publish with the installed catalog is requested only once start has finished.
        if (active) publication.requestPublish(PortableRuntime.this.installedCatalog());
      }
    }, catalog);
        // Profiles are enabled before the local capes are configured.
        session.enableProfiles(config, catalog);
        try {
            // Capes are configured under the config file's absolute parent directory.
            session.localCosmetics().configureCapes(config.toAbsolutePath().getParent());
        } catch (IOException capeUnavailable) {
            // Only the local cape directory is affected.
            host.log("Local cape directory unavailable", capeUnavailable);
        }
    }

    void accounts(GameAccounts accounts) {
        session.accounts(accounts);
    }

    private static final String SETTING = "settings";

    /** Reads the badge service URL from the Neutron Badges module settings in the preferences. */
    @SuppressWarnings("unchecked")
    static String cosmeticService(Map<String, Object> preferences) {
        // Walks "modules", then "Neutron Badges", then "settings"; the first level that is missing
        // or not a map makes it fall back to serviceUrl of an empty map. For example, {"modules":
        // {"Neutron Badges": {"settings": {...}}}} passes the inner settings map to serviceUrl.
        Map<?, ?> section = preferences;
        for (String key : new String[] {"modules", "Neutron Badges", SETTING}) {
            Object value = section.get(key);
            if (!(value instanceof Map)) return PortableBadges.serviceUrl(Collections.emptyMap());
            section = (Map<?, ?>) value;
        }
        return PortableBadges.serviceUrl(section);
    }

    @Override
    public SessionEvents events() {
    return session;
  }

  @Override
  public void quiesce() { session.quiesce(); }

  @Override
  public void close() throws Exception {
    try {
      session.close();
    } finally {
      // Badges are closed even when closing the session throws.
      if (badges != null) badges.close();
    }
  }

    @Override
    public void start() throws Exception {
    // The emote callback does nothing until badges exist, so built-ins can call it before badges
    // are created, or when they never are.
    session.registerBuiltins(value -> {
      if (badges != null) badges.setEmote(value);
    });
        String replayUnavailable =
                ReplayCaptureModule.DESCRIPTOR.unavailableReason(
                        host.releaseId(), adapter);
        // When capture is available the packet tap feature must be present, while the capture
        // selection feature is optional, and the catalog description is rewritten to match.
        if (replayUnavailable == null) {
            session.register(new ReplayCaptureModule(host,
                    adapter.feature(ReplayPacketTap.class).get(),
                    adapter.feature(ReplayCaptureSelection.class).orElse(null),
                    adapter.game()), false, 0, true);
            for (Map<String, Object> module : catalog) {
                if ("Replay Mod".equals(module.get("name"))) {
                    module.put("description", "Record eligible connections with Start/Stop Key or "
                            + "Auto Start Recording. Disable to save.");
                }
            }
        } else {
            session.reject("Replay Mod", replayUnavailable);
        }
        String viewerUnavailable =
                ReplayViewer.DESCRIPTOR.unavailableReason(
                        host.releaseId(), adapter);
        if (viewerUnavailable == null) {
            ReplayPlayback playback =
                    adapter.feature(ReplayPlayback.class).get();
            // Frame export is offered only when the playback feature also implements
            // ReplayFrameCapture.
            boolean exportable = playback instanceof ReplayFrameCapture;
            // The viewer gets a per-release replays directory, a condition that holds when the
            // game is out of a world with a screen open, a nanoTime clock and a callback that
            // disables the viewer module and republishes.
            ReplayViewer viewer =
                    new ReplayViewer(
                            host, playback,
                            ConfigPaths.defaultRoot()
                                    .resolve("replays").resolve(host.releaseId()),
                            () -> !adapter.game().isInWorld() && adapter.game().isScreenOpen(),
                            System::nanoTime,
                            () -> stopReplayModule("Replay Viewer"));
            adapter.feature(WorldOverlay.class)
                    .ifPresent(viewer::pathOverlay);
            // Settings changed in the replay editor are stored on the Replay Viewer module.
            session.replayScreen(viewer.connectEditor(adapter.screens(), adapter.input(),
                    values -> {
                        values.forEach((name, value) -> session.setSetting(
                                "Replay Viewer", name, value));
                        session.requestSave();
                    }));
            session.register(viewer, false, 0, true);
            for (Map<String, Object> module : catalog) {
                if ("Replay Viewer".equals(module.get("name"))) {
                    // The viewer row starts disabled, and its settings are rebuilt in this order:
                    // a single-option recording selector, then the kept bundled settings, then the
                    // export key.
                    module.put("enabled", false);
                    module.put("description", "Choose a recording in settings, enable, then "
                            + "disconnect to play. Disable to exit.");
                    Map<String, Object> selection = new LinkedHashMap<>();
                    selection.put("name", "Recording to play on disconnect");
                    selection.put("type", "Mode");
                    selection.put("default", "Latest recording");
                    selection.put("options",
                            Collections.singletonList("Latest recording"));
                    List<Object> settings = new ArrayList<>();
                    settings.add(selection);
                    // Keeps the playback keys and the HUD switch, plus the export settings when
                    // frames can be captured.
                    for (Object setting : (List<?>) module.get("settings")) {
                        Object name = ((Map<?, ?>) setting).get("name");
                        if ("Exit Replay Key".equals(name)
                                || "Play/Pause Key".equals(name)
                                || "Speed Up Key".equals(name)
                                || "Speed Down Key".equals(name)
                                || "Seek Backward Key".equals(name)
                                || "Seek Forward Key".equals(name)
                                || "Add Marker Key".equals(name)
                                || "Add Camera Keyframe Key".equals(name)
                                || "Camera Mode Key".equals(name)
                                || "Hide Vanilla HUD in Replay".equals(name)
                                || "Timeline Controls Key".equals(name)
                                || "Open Replay Center Key".equals(name)
                                || "Player List Key".equals(name)
                                || (exportable && (ReplayExport
                                .isSetting(name)
                                || "Export Along Camera Path".equals(name)))) {
                            settings.add(setting);
                        }
                    }
                    // The export key is appended only when frames can be captured, so it comes
                    // after the kept settings.
                    if (exportable) {
                        Map<String, Object> exportKey = new LinkedHashMap<>();
                        exportKey.put("name", "Export Replay Key");
                        exportKey.put("type", "Keybind");
                        exportKey.put("default", 34);
                        settings.add(exportKey);
                    }
                    module.put("settings", settings);
                }
            }
        } else {
            session.reject("Replay Viewer", viewerUnavailable);
        }
        String badgeUnavailable = PortableBadges.DESCRIPTOR
                .unavailableReason(host.releaseId(), adapter);
        if (badgeUnavailable == null) {
            PlayerWearables wardrobe =
                    adapter.feature(PlayerWearables.class).orElse(null);
            badges = new PortableBadges(
                    adapter.feature(BadgePresence.class).get(),
                    new HttpTransport().badges(),
              () -> session.unavailableReason("Nick Hider") == null
                    && session.enabled("Nick Hider"),
                    wardrobe == null ? Collections::emptyMap : wardrobe::sharedEquipment);
            session.register(badges);
        } else {
            session.reject(PortableBadges.DESCRIPTOR.name(), badgeUnavailable);
        }
        // Optional modules are rejected when unavailable, otherwise opened and registered.
        for (PortableFeatureFactory factory :
                ServiceLoader.load(PortableFeatureFactory.class, PortableRuntime.class.getClassLoader())) {
            // Each factory's descriptor is checked before open, so unavailable modules are
            // rejected without being opened.
            PortableModuleDescriptor descriptor = (PortableModuleDescriptor) factory.descriptor();
            String unavailable = descriptor.unavailableReason(host.releaseId(), adapter);
            if (unavailable != null) {
                session.reject(descriptor.name(), unavailable);
                continue;
            }
            PortableModule module = (PortableModule) factory.open(host, adapter);
            // A factory that opens a module under another name makes start fail with an
            // IOException instead of registering that module.
            if (!descriptor.name().equals(module.descriptor().name())) {
                throw new IOException("Feature returned the wrong module for " + descriptor.name());
            }
      session.register(module, false, 0, factory.sessionOnly());
    }
        // Only adapters with raw input scaling support get the system acceleration setting.
        if (adapter.feature(RawInputAccess.class).orElse(null)
                instanceof RawInputScalingAccess) {
            // Replaces the Raw Input row's settings with a single Use System Acceleration toggle
            // and stops at the first matching row.
            for (Map<String, Object> module : catalog) {
                if (!"Raw Input".equals(module.get("name"))) continue;
                Map<String, Object> toggle = new LinkedHashMap<>();
                toggle.put("type", "Bool");
                toggle.put("name", "Use System Acceleration");
                toggle.put("default", false);
                module.put("settings", Collections.singletonList(toggle));
        break;
      }
    }
        // Defaults are applied after every row has been rewritten; then the session starts, the
        // first publish follows, and only then does active turn on.
        session.applyCatalogDefaults(catalog);
        session.start();
        publish();
        active = true;
    }

    private void stopReplayModule(String name) {
        // Reached from the viewer's stop callback; a failed publish is logged and does not
        // propagate to the viewer.
        session.setEnabled(name, false);
        try {
            publish();
        } catch (IOException failure) {
            host.log("Could not publish " + name + " state", failure);
        }
    }

    private void publish() throws IOException {
        publication.publish(installedCatalog());
  }

  /**
   * Returns, in catalog order, only the rows whose module has an official package, and updates
   * those rows in place: the old availability key is removed, available and reason are set, and
   * enabled and keybind are refreshed only for available modules. For example, an unavailable
   * module keeps its previous enabled value, and its reason becomes the session's message.
   */
  private List<Map<String, Object>> installedCatalog() {
    List<Map<String, Object>> installed = new ArrayList<>();
    for (Map<String, Object> module : catalog) {
      String name = (String) module.get("name");
            if (!session.hasOfficialPackage(name)) continue;
            installed.add(module);
      String unavailable = session.unavailableReason(name);
      module.remove("availability");
      module.put("available", unavailable == null);
      module.put("reason", unavailable);
      if (unavailable == null) {
                module.put("enabled", session.enabled(name));
                module.put("keybind", session.keybind(name));
            }
        }
        return installed;
    }

    static List<Map<String, Object>> readCatalog() throws IOException {
        try (InputStream input = PortableRuntime.class.getResourceAsStream("/neutron/catalog/modules.json")) {
            // A missing bundled resource is reported as an IOException rather than left as a null
            // stream.
            if (input == null) throw new IOException("Missing bundled module catalog");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            Object catalog = JsonDocuments.parse(bytes.toByteArray());
            if (!(catalog instanceof List<?>)) throw new IOException("Expected bundled module array");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) catalog;
            return rows;
        }
    }
}
