/*
 * Starts and stops one client session inside a SessionLifetime, whose start callback registers a
 * stop action for each resource right after acquiring it, so a failure midway unwinds only what
 * was set up. Startup detects the release, opens the publication and loads preferences except on
 * 1.8.9, starts hosted cosmetics and loads the provider factory for the release. It then either
 * hands off to the legacy start/stop contract or opens a VersionAdapter with a name resolver
 * loaded by reflection. The modern path builds the PortableRuntime, optionally wires account
 * switching, greets the publication and finally installs hooks through ModernLifecycle, which
 * starts the runtime on the client thread.
 */
package neutron.core.adapter.session;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.function.Function;

import neutron.boot.RawInput;
import neutron.core.adapter.identity.ReleaseIdentity;
import neutron.core.adapter.loader.ProviderLoader;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.ConfigPaths;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.accounts.ModernAccountGame;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.LegacyLifecycle;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

/**
 * Owns one Neutron session: identity detection, provider selection, session publication, hook
 * installation and a rollback-safe {@link SessionLifetime}.
 */
public final class CoreSession {
    /**
     * Holds all start and stop state; isRunning and isRollbackPending only read its state.
     */
    private final SessionLifetime lifetime = new SessionLifetime();

    public void start(Instrumentation inst, Class<?> client, Function<byte[], Class<?>> define, String configPath)
            throws Exception {
        lifetime.start(owner -> {
            // Registered first, so raw input is retired even if a later startup step fails.
            owner.onStop(CoreSession::retireRawInput);
            ReleaseIdentity identity = ReleaseIdentity.detect(client);
            SessionHost host = new SessionHost(inst, client, define, identity, configPath);
            host.log("Detected " + host.releaseId() + " (" + host.namespace() + ", " + host.loader() + ")");

            // 1.8.9 opens no session publication and loads no preferences here.
            boolean legacy = "1.8.9".equals(host.releaseId());
            SessionPublication publication = null;
            if (!legacy) {
                publication = SessionPublication.open(host, host.config);
                // When the publication asks for standalone preferences, the config path is
                // replaced by the file SessionHost.configFile gives for this release with no
                // explicit path, so the preferences below are read from that file.
                if (publication != null && publication.standalonePreferences) {
                    host.config = SessionHost.configFile(host.releaseId(), null);
                }
            }

            // Stays null on 1.8.9, which is why cosmeticService below is called only on the modern
            // path.
            Map<String, Object> preferences = legacy
                    ? null
                    : ConfigDocument.loadPreferences(host.config);
            // Hosted cosmetics are optional; a failure to start them is only logged.
            try {
                // The value returned by CosmeticAssets.start is registered as a stop action, so
                // cosmetics shut down with the session.
                owner.onStop(CosmeticAssets.start(ConfigPaths.defaultRoot()
                        .resolve("cache/cosmetics")));
            } catch (IOException | RuntimeException unavailable) {
                host.log("Hosted cosmetics unavailable: " + unavailable.getMessage());
            }
            if (!legacy) CosmeticAssets.service(PortableRuntime.cosmeticService(preferences));
            // Finishing the publication becomes a stop action only when a publication was opened.
            if (publication != null) owner.onStop(publication::finish);

            ProviderLoader providers = new ProviderLoader();
            // The loader is registered for closing before it loads anything, so it is still closed
            // when the load fails.
            owner.onStop(providers);
            AdapterFactory factory = providers.load(host.releaseId());
            if (legacy) {
                // 1.8.9 providers use the start/stop LegacyLifecycle contract instead of a
                // VersionAdapter.
                startLegacy(owner, factory, host, configPath);
                return;
            }
            // The resolver class is looked up by name, and its static load method is invoked with
            // a null receiver, this class's loader, the release id and the namespace.
            Class<?> resolver = Class.forName("neutron.adapter.symbols.TableNameResolver");
            NameResolver names = (NameResolver) Bindings.invoke(
                    resolver.getMethod("load", ClassLoader.class, String.class, String.class),
                    null, CoreSession.class.getClassLoader(), host.releaseId(), host.namespace());
            // The adapter's retirement is registered right after the adapter opens, so it is
            // retired even if building the runtime fails.
            VersionAdapter adapter = factory.open(host, names);
            // Retirement prepares and then closes the adapter on its client thread.
            owner.onStop(ModernLifecycle.retire(adapter));
            // The runtime is started by ModernLifecycle only after the adapter hooks are installed.
            PortableRuntime runtime =
                    new PortableRuntime(
                            host, adapter, host.config, publication,
                            PortableRuntime.readCatalog(),
                            preferences);
            // A failure to set up account switching is logged and does not fail the session.
            if (publication.accountDirectory() != null) {
                try {
                    ModernAccountGame game =
                            new ModernAccountGame(
                                    host.releaseId(), host.clientClass(), names);
                    GameAccounts accounts =
                            new GameAccounts(
                                    publication.accountDirectory(), publication.accountBundle(),
                                    game, adapter.clientThread()::submit);
                    // The accounts object is registered for stop before the runtime receives it.
                    owner.onStop(accounts);
                    runtime.accounts(accounts);
                } catch (Exception | LinkageError unavailable) {
                    host.log("Account switching unavailable for this runtime");
                }
            }
            // Sent only after every stop action above is registered and before the hooks are
            // installed.
            publication.hello();
            ModernLifecycle.install(owner, adapter, runtime);
        });
    }

    private static void retireRawInput() {
        try {
            // Raw input is stopped before starts are disabled.
            RawInput.stop();
            // Prevents raw input from being started again after the session has stopped.
            RawInput.Session.disableStarts();
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ignored) {
            // The raw input backend may be absent; that does not fail shutdown.
        }
    }

    /** Starts a 1.8.9 provider through its {@link LegacyLifecycle} contract and registers its stop. */
    static void startLegacy(SessionLifetime owner, AdapterFactory factory, Host host, String path)
            throws Exception {
        // A 1.8.9 factory must implement LegacyLifecycle; otherwise startup fails and the lifetime
        // unwinds what was already registered.
        if (!(factory instanceof LegacyLifecycle)) {
            throw new IllegalStateException("1.8.9 provider has no LegacyLifecycle");
        }
        LegacyLifecycle legacy = (LegacyLifecycle) factory;
        // Stop is registered before start is called, so a start that fails partway is still
        // stopped.
        owner.onStop(legacy::stop);
        legacy.start(host, path);
    }

    /**
     * Delegates to the lifetime, which runs the registered stop actions.
     */
    public void stop() throws Exception { lifetime.stop(); }

    public boolean isRunning() { return lifetime.state() == SessionLifetime.State.RUNNING; }

    public boolean isRollbackPending() {
        return lifetime.state() == SessionLifetime.State.ROLLBACK_PENDING;
    }

}
