/*
 * Bridges the badge session to a host's BadgePresence port, driven by a plain settings map.
 * configure stores settings and updates the cosmetic service, and enable attaches the session once
 * and ticks. tick sends display flags to the port, and sends the service URL, broadcast flag and
 * equipped cosmetics to the session. disable blanks the port and ticks the session inactive, and
 * close releases it. tick uses the session, so enable must run before it.
 */
package neutron.core.portable.badges;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.portable.emotes.EmotePlayback;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.BadgePresence;

/** Adapts the badge session to a host exposing a presence port. */
public final class PortableBadges implements PortableModule, AutoCloseable {
    public static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Neutron Badges", BadgePresence.class);

    private final BadgePresence port;
    private final BadgeSession.Transport transport;
    private BadgeSession session;
    private final BooleanSupplier nickHider;
    private Map<String, Object> settings = Collections.emptyMap();
    private final Supplier<Map<String, String>> equipment;
    private boolean enabled;

    /** Creates the adapter without equipped cosmetics. */
    public PortableBadges(BadgePresence port, BadgeSession.Transport transport,
                          BooleanSupplier nickHider) {
        this(port, transport, nickHider, Collections::emptyMap);
    }

    /** Creates the adapter with a host-owned equipped cosmetic provider. */
    public PortableBadges(BadgePresence port, BadgeSession.Transport transport,
                          BooleanSupplier nickHider, Supplier<Map<String, String>> equipment) {
        this.equipment = equipment;
        this.port = port;
        this.nickHider = nickHider;
        this.transport = transport;
    }

    /** Returns the Badges descriptor. */
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /** Stores the settings, updates the cosmetic service and refreshes when enabled. */
    public void configure(Map<String, Object> settings) {
        // The map is kept as given and read again on every tick.
        this.settings = settings;
        CosmeticAssets.service(serviceUrl(settings));
        if (enabled) {
            tick();
        }
    }

    /** Attaches the badge session and synchronizes current settings. */
    public void enable() {
        // The session is attached only once; a later enable reuses it unless close has cleared it.
        if (session == null) {
            session = BadgeSession.attach(transport, port);
        }
        enabled = true;
        tick();
    }

    /** Clears all presentation and stops the session's badge work. */
    public void disable() {
        enabled = false;
        // Every display flag is off and the style is Classic.
        port.configure(false, false, false, false, "Classic", false);
        if (session != null) {
            // An inactive tick with no URL and no cosmetics stops the session's badge work but
            // keeps it attached.
            session.tick(false, null, false, Collections.emptyMap());
        }
    }

    /** Pushes the current settings to the badge port and session. */
    public void tick() {
        // Missing flags default to true, and a present value that is not Boolean.TRUE counts as
        // false.
        boolean broadcast = flag("Broadcast my presence");
        Object style = settings.getOrDefault("Badge style", "Classic");
        port.configure(flag("Show in Tab"), flag("Show above Heads"),
                nickHider.getAsBoolean(), flag("Show my badge"),
                style instanceof String ? (String) style : "", broadcast);
        // Throws NullPointerException if called before enable or after close, because session is
        // then null.
        session.tick(true, serviceUrl(settings), broadcast, equipment.get());
    }

    /** Selects the service setting, rejecting non-string host values. */
    public static String serviceUrl(Map<?, ?> settings) {
        // A missing key yields the default URL, while a present null or non-string value yields
        // null and an empty string passes through unchanged.
        Object url = settings.containsKey("Service URL") ? settings.get("Service URL") : "https://badge-service.example";
        return url instanceof String ? (String) url : null;
    }

    private boolean flag(String name) {
        return Boolean.TRUE.equals(settings.getOrDefault(name, true));
    }

    /** Passes the local player's current emote to the session. */
    public void setEmote(EmotePlayback playback) {
        // Emotes are dropped while no session is attached.
        if (session != null) session.setEmote(playback);
    }

    /** Closes the badge session. */
    public void detach() {
        close();
    }

    /** Closes and releases the badge session. */
    @Override
    public void close() {
        enabled = false;
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
