/*
 * Appends a player's tier (" HT3") to names in the tab list and on nametags. While enabled the
 * module is the TierDisplayAccess decoration: the adapter asks suffix for each shown account, and
 * suffix answers from the TierLookup cache, letting the lookup fetch only for accounts with a real
 * profile. tick publishes finished fetches, and configure points the lookup at the Endpoint
 * setting, whose empty default turns lookups off.
 */
package neutron.core.portable.features.s2z;

import java.util.Map;
import java.util.UUID;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TierDisplayAccess;

/** Tier tags from a tier-list service. */
final class TierTaggerModule extends Feature {
    private final StringSetting endpoint = register(new StringSetting("Endpoint", "", 256, false,
            "https://tiers.example/api", value -> value.isEmpty() || TierLookup.parseEndpoint(value) != null,
            String::trim));
    private final BoolSetting tab = register(new BoolSetting("Show in Tab", true));
    private final BoolSetting nametags = register(new BoolSetting("Show on Nametags", true));
    private TierLookup lookup;

    TierTaggerModule(VersionAdapter adapter) {
        super(adapter, "Tier Tagger", TierDisplayAccess.class);
    }

    @Override public void configure(Map<String, Object> settings) {
        super.configure(settings);
        if (lookup != null) lookup.configure(endpoint.get());
    }

    @Override public void enable() {
        TierDisplayAccess access = port(TierDisplayAccess.class);
        if (lookup == null) lookup = new TierLookup(access);
        lookup.configure(endpoint.get());
        access.decorate(this::suffix);
    }

    @Override public void disable() { port(TierDisplayAccess.class).decorate(null); }

    @Override public void tick() { lookup.publish(); }

    /**
     * status marks a tab-list name and credential an account with a real profile; only those may
     * start a fetch. An unknown tier gives an empty suffix.
     */
    String suffix(UUID account, boolean status, boolean credential) {
        if (!(status ? tab : nametags).isOn()) return "";
        TierLookup.Tier tier = lookup.tier(account, credential);
        return tier == null ? "" : " " + tier;
    }
}
