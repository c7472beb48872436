/*
 * Keeps at most one background badge worker in step with whether the player is in a world, who the
 * local player is, which account may sign, and the configured service. onTick compares the current
 * connection, world object, local id and candidate account with the last recorded values, and
 * rebuilds the worker through configureWorker only when one of them changed. Setting listeners and
 * setCosmetics push changes into the live worker. Render-side calls read the volatile worker field
 * and return nothing unless the recorded local id and world still match the current ones.
 */
package neutron.core.module.mods.badges;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.bridge.BadgeSessions;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.emotes.EmoteEvents;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.badges.BadgePolicy;
import neutron.core.portable.emotes.EmotePlayback;

public final class NeutronBadgesModule extends Module {
    private static final String DEFAULT_URL = "https://badge-service.example";
    private final BoolSetting showTab = register(new BoolSetting("Show in Tab", true));
    private final BoolSetting showHeads = register(new BoolSetting("Show above Heads", true));
    private final BoolSetting showOwn = register(new BoolSetting("Show my badge", true));
    private final BoolSetting broadcast = register(new BoolSetting("Broadcast my presence", true));
    private final ModeSetting badgeStyle = register(new ModeSetting("Badge style",
            new String[]{"Classic", "Monochrome"}, "Classic"));
    /**
     * The validator accepts an empty value, the default, or anything BadgeWorker.validServiceUrl
     * approves. An empty value stops the worker and keeps the game account adapter from receiving
     * a local id.
     */
    private final StringSetting serviceUrl = register(new StringSetting("Service URL", DEFAULT_URL, 2048,
            false, DEFAULT_URL, value -> value.isEmpty() || DEFAULT_URL.equals(value)
            || BadgeWorker.validServiceUrl(value), String::trim));
    private final Function<Object, UUID> entityId;
    private final Function<Object, UUID> tabId;
    private LegacyBadgeAccounts gameAccounts;
    private boolean inWorld;
    private Supplier<Object> worldSupplier;
    private Object world;
    private UUID activeLocal;
    private Map<String, String> cosmetics = Collections.emptyMap();
    private Supplier<UUID> localPlayerId;
    private BadgeSessions.Account overrideAccount;
    private BadgeSessions.Account activeAccount;
    private volatile BadgeWorker worker;
    /**
     * One thread at most runs worker tasks, and one more task may wait in the queue; an idle
     * thread ends after five seconds. The threads are daemons, so they never keep the JVM alive.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1), task -> {
        Thread thread = new Thread(task, "Neutron badges");
        thread.setContextClassLoader(null);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Entities that nameAccess does not report as players, or a missing accessor, map to a null
     * id, which badge and remoteCosmetics treat as no badge. The local player supplier starts null
     * until setLocalPlayerIdSupplier is called.
     */
    public NeutronBadgesModule(GameAccess game, RenderAccess.TierTaggerName nameAccess, RenderAccess.TierTaggerTab tabAccess) {
        this(game, null, entity -> nameAccess != null && nameAccess.isPlayer(entity) ? nameAccess.id(entity) : null,
                info -> tabAccess == null ? null : tabAccess.id(info));
    }

    NeutronBadgesModule(GameAccess game, Supplier<UUID> localPlayerId,
            Function<Object, UUID> entityId, Function<Object, UUID> tabId) {
        super(game, "Neutron Badges", "Shows badges next to Neutron players in the tab list and above their heads.",
                Category.RENDER, true);
        this.localPlayerId = localPlayerId;
        this.entityId = entityId;
        this.tabId = tabId;
        // A URL change updates the cosmetic service and restarts the worker, while a broadcast
        // change only flips the flag on the running worker.
        serviceUrl.onChange(() -> {
            CosmeticAssets.service(serviceUrl.get());
            configureWorker();
        });
        broadcast.onChange(this::updateBroadcast);
    }

    /**
     * The override wins over BadgeSessions.current() in onTick; ticking at once lets a changed
     * account rebuild the worker right away.
     */
    public synchronized void setAccount(BadgeAccount account) {
        overrideAccount = account;
        if (isEnabled()) {
            onTick();
        }
    }

    public void setGameAccounts(LegacyBadgeAccounts accounts) {
        gameAccounts = accounts;
        if (accounts == null) {
            BadgeLog.info("signer unavailable: game account adapter could not initialize");
        }
    }

    public void setLocalPlayerIdSupplier(Supplier<UUID> supplier) { localPlayerId = supplier; }

    public void setWorldSupplier(Supplier<Object> supplier) { worldSupplier = supplier; }

    /**
     * A null selection counts as empty, and an equal selection changes nothing; the stored copy is
     * unmodifiable, so later edits to the caller's map do not reach the worker.
     */
    public synchronized void setCosmetics(Map<String, String> selection) {
        Map<String, String> next = selection == null ? Collections.emptyMap() : selection;
        if (cosmetics.equals(next)) return;
        cosmetics = Collections.unmodifiableMap(new HashMap<>(next));
        if (worker != null) worker.setCosmetics(cosmetics);
    }

    protected void onEnable() { onTick(); }

    public synchronized void onTick() {
        // Connected only while the module is enabled and the game reports a world; otherwise local
        // stays null.
        boolean connected = isEnabled() && game != null && game.isInWorld();
        UUID local = connected ? localId() : null;
        // The adapter gets the local id only when broadcasting, a service URL is set and no
        // override account exists; in every other case it gets null.
        if (gameAccounts != null) {
            gameAccounts.update(broadcast.isOn() && !serviceUrl.get().isEmpty() && overrideAccount == null
                    ? local : null);
        }
        BadgeSessions.Account candidate = overrideAccount != null ? overrideAccount : BadgeSessions.current();
        // An account whose uuid differs from the local player, or any account when local is null,
        // is dropped, so the worker never signs for another player.
        if (candidate != null && (local == null || !local.equals(candidate.uuid()))) candidate = null;
        Object level = connected && worldSupplier != null ? worldSupplier.get() : null;
        // The world is compared by reference, so a new world object restarts the worker even if
        // everything else is equal.
        if (connected != inWorld || world != level || BadgePolicy.identityChanged(null, null, local, activeLocal, candidate, activeAccount)) {
            if (connected && local == null) BadgeLog.info("signer unavailable: missing local player UUID");
            if (connected && local != null && candidate == null && BadgeSessions.current() != null) {
                BadgeLog.info("registered account does not match local player");
            }
            // The state is recorded before configureWorker because it reads inWorld and
            // activeAccount.
            world = level;
            activeLocal = local;
            activeAccount = candidate;
            inWorld = connected;
            configureWorker();
        }
    }

    /**
     * Resetting the recorded state makes the next onTick after re-enabling see a change and
     * rebuild the worker.
     */
    protected synchronized void onDisable() {
        if (gameAccounts != null) gameAccounts.update(null);
        inWorld = false; world = null; activeLocal = null; activeAccount = null;
        stopWorker();
    }

    /**
     * The old worker is always stopped first. A new one starts only when enabled, in a world and
     * with a non-empty URL; its cosmetics and broadcast flag are set before its task is submitted.
     */
    private synchronized void configureWorker() {
        stopWorker();
        if (isEnabled() && inWorld && !serviceUrl.get().isEmpty()) {
            BadgeWorker next = new BadgeWorker(serviceUrl.get(), activeAccount);
            next.setCosmetics(cosmetics); next.setBroadcast(broadcast.isOn());
            executor.execute(next.task); worker = next;
            // Route local emote changes and remote emote lookups through this worker.
            EmoteEvents.setListener(this::emoteChanged);
            EmoteEvents.setRemoteResolver(this::remoteEmote);
        }
    }

    private synchronized void updateBroadcast() {
        if (worker != null) worker.setBroadcast(broadcast.isOn());
    }

    private void stopWorker() {
        // The field is cleared before closing, so concurrent render calls stop using the old
        // worker; remove drops its task if it is still queued.
        BadgeWorker previous = worker; worker = null;
        if (previous != null) {
            EmoteEvents.setListener(null); EmoteEvents.setRemoteResolver(null);
            previous.close(); executor.remove(previous.task);
        }
    }

    /**
     * Guards against a stale worker after a player or world switch that the next tick has not yet
     * handled: true only when the recorded local id matches the current one and the world object
     * is unchanged.
     */
    private boolean currentWorld() {
        UUID recorded = activeLocal;
        return recorded != null && recorded.equals(localId())
                && (worldSupplier == null || worldSupplier.get() == world);
    }

    /** Passes the local player's current emote to the active worker. */
    void emoteChanged(EmotePlayback playback) {
        BadgeWorker current = worker;
        if (current != null && currentWorld()) current.setEmote(playback);
    }

    /** Returns the emote the worker holds for another player, or null. */
    EmotePlayback remoteEmote(UUID id) {
        BadgeWorker current = worker;
        // The local player's own id always yields null here.
        UUID recorded = activeLocal;
        if (current == null || recorded == null || !currentWorld() || recorded.equals(id)) return null;
        return current.rendered(id);
    }

    public String style() { return badgeStyle.get(); }

    public String tabBadge(Object info) {
        return showTab.isOn() && worker != null && info != null ? badge(tabId.apply(info)) : null;
    }
    public String headBadge(Object entity) {
        return showHeads.isOn() && worker != null && entity != null ? badge(entityId.apply(entity)) : null;
    }

    public Map<String, String> remoteCosmetics(Object entity) {
        BadgeWorker current = worker;
        if (current == null || entity == null || !currentWorld()) return Collections.emptyMap();
        UUID id = entityId.apply(entity), local = localId();
        if (id == null || local == null || local.equals(id)) return Collections.emptyMap();
        current.request(id); return current.cosmetics(id);
    }

    /**
     * Null when no supplier is set or the game is not in a world.
     */
    private UUID localId() { return localPlayerId != null && game.isInWorld() ? localPlayerId.get() : null; }

    private String badge(UUID id) {
        BadgeWorker current = worker;
        if (current == null || id == null || !currentWorld()) return null;
        UUID local = localId();
        // BadgePolicy.visibleBadge decides, using the show-own and broadcast settings, whether
        // this id's badge may show; request is called before reading the worker's current value.
        if (local == null || !BadgePolicy.visibleBadge(id, local, showOwn.isOn(), broadcast.isOn())) return null;
        current.request(id); return current.badge(id);
    }
}
