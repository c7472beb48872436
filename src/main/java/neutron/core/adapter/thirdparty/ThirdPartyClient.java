/*
 * Classifies the surrounding client from evidence markers and chooses a support tier. The classify
 * overloads gather Evidence from loaded class names whose loader is the game's loader or an
 * ancestor, and from active mod ids, or take a ready-made set. The constructor reduces the
 * evidence to one Brand and picks a Tier from that brand, the integration Route and the reported
 * Protection. Instances do not change after construction.
 */
package neutron.core.adapter.thirdparty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public final class ThirdPartyClient {

    public enum Brand {
        NONE_DETECTED,
        UNKNOWN,
        LUNAR,
        BADLION,
        FEATHER,
        DAWN,
        LABYMOD
    }

    public enum Tier {
        USE_BASE_PROFILE,
        DETECT_ONLY,
        EXPERIMENTAL
    }

    public enum Route {
        NATIVE,
        FABRIC_EXTENSION,
        LABYMOD_ADDON
    }

    public enum Protection {
        UNREPORTED,
        ATTACH_DISABLED,
        DYNAMIC_LOADING_DENIED,
        JVMTI_DENIED
    }

    public enum Evidence {
        LUNAR_BOOTSTRAP(Brand.LUNAR),
        LUNAR_CLIENT(Brand.LUNAR),
        BADLION_CLIENT(Brand.BADLION),
        BADLION_GAME_PROFILE(Brand.BADLION),
        LABYMOD_LEGACY(Brand.LABYMOD),
        LABYMOD_4(Brand.LABYMOD),
        SHARED_CHAIN_ENTRYPOINT(Brand.UNKNOWN),
        FEATHER_MOD(Brand.FEATHER),
        FEATHER_LOADER(Brand.FEATHER),
        DAWN_LOADER(Brand.DAWN);

        private final Brand brand;
        /**
         * Each marker points to one brand; SHARED_CHAIN_ENTRYPOINT points to UNKNOWN.
         */
        Evidence(Brand brand) { this.brand = brand; }
    }

    private final Brand brand;
    private final Tier tier;
    private final Protection protection;
    private final Set<Evidence> evidence;

    private ThirdPartyClient(EnumSet<Evidence> evidence, Route route,
                             Protection protection) {

        // route is checked for null and used only to pick the tier; it is not stored.
        Objects.requireNonNull(route, "route");

        this.protection = Objects.requireNonNull(protection,
                "protection");
        // The set is wrapped, not copied; both classify paths build a fresh EnumSet, so no caller
        // holds a reference to it.
        this.evidence = Collections.unmodifiableSet(evidence);

        EnumSet<Brand> brands = EnumSet.noneOf(Brand.class);
        for (Evidence marker : evidence) {
            brands.add(marker.brand);
        }

        // The shared chain entrypoint is not a conflicting brand when Feather or Dawn is present
        if (brands.contains(Brand.FEATHER)
                || brands.contains(Brand.DAWN)) {
            brands.remove(Brand.UNKNOWN);
        }

        // LUNAR_BOOTSTRAP with LUNAR_CLIENT gives LUNAR, LUNAR_CLIENT with BADLION_CLIENT gives
        // UNKNOWN, and SHARED_CHAIN_ENTRYPOINT alone also gives UNKNOWN.
        if (brands.isEmpty()) {
            brand = Brand.NONE_DETECTED;
        } else if (brands.size() == 1) {
            brand = brands.iterator().next();
        } else {
            brand = Brand.UNKNOWN;
        }

        // Any reported protection forces DETECT_ONLY before the brand is considered.
        if (protection != Protection.UNREPORTED) {
            tier = Tier.DETECT_ONLY;
        } else if (brand == Brand.NONE_DETECTED) {
            tier = Tier.USE_BASE_PROFILE;
        } else if ((brand == Brand.FEATHER
                || brand == Brand.DAWN)
                && route == Route.FABRIC_EXTENSION) {
            tier = Tier.EXPERIMENTAL;
        } else if (brand == Brand.LABYMOD
                && route == Route.LABYMOD_ADDON
                && evidence.contains(Evidence.LABYMOD_4)) {
            tier = Tier.EXPERIMENTAL;
        } else {
            tier = Tier.DETECT_ONLY;
        }
    }

    public Brand brand() { return brand; }

    public Protection protection() { return protection; }

    public Tier tier() { return tier; }

    public Set<Evidence> evidence() { return evidence; }

    public static ThirdPartyClient classify(Class<?> game,
                                            Class<?>[] loaded,
                                            Iterable<String> activeModIds,
                                            Route route) {

        return classify(game, loaded, activeModIds, route,
                Protection.UNREPORTED);
    }

    public static ThirdPartyClient classify(Class<?> game,
                                            Class<?>[] loaded,
                                            Iterable<String> activeModIds,
                                            Route route,
                                            Protection protection) {

        EnumSet<Evidence> evidence = EnumSet.noneOf(Evidence.class);
        // For a game class from the bootstrap loader this is null, the lineage walk never runs,
        // and no class evidence is collected.
        ClassLoader gameLoader = game.getClassLoader();

        for (Class<?> type : loaded) {
            Evidence marker = marker(type.getName());

            // Only classes in the game loader's chain count, so a same-named class in an unrelated
            // loader is ignored.
            if (marker != null
                    && inLineage(gameLoader,
                    type.getClassLoader())) {
                evidence.add(marker);
            }
        }

        // Ids must match exactly; other ids add nothing, and repeated ids add a marker once since
        // the set is an EnumSet.
        for (String id : activeModIds) {
            if ("feather".equals(id)) {
                evidence.add(Evidence.FEATHER_MOD);
            }
            if ("feather-loader".equals(id)) {
                evidence.add(Evidence.FEATHER_LOADER);
            }
            if ("dawn-loader".equals(id)) {
                evidence.add(Evidence.DAWN_LOADER);
            }
        }

        return new ThirdPartyClient(evidence, route, protection);
    }

    public static ThirdPartyClient classify(Set<Evidence> observed,
                                            Route route,
                                            Protection protection) {

        EnumSet<Evidence> snapshot =
                EnumSet.noneOf(Evidence.class);

        // Copying into a fresh set keeps later changes to the caller's set from reaching the
        // classification.
        snapshot.addAll(observed);

        return new ThirdPartyClient(snapshot, route, protection);
    }

    // True when the marker's loader is the game's loader or one of its ancestors
    private static boolean inLineage(ClassLoader game,
                                     ClassLoader marker) {

        // The walk stops at a null parent, so a marker class from the bootstrap loader, whose
        // loader is null, never matches.
        for (ClassLoader loader = game; loader != null;
             loader = loader.getParent()) {
            if (loader == marker) {
                return true;
            }
        }

        return false;
    }

    private static Evidence marker(String name) {

        // Exact-name checks come before the broader prefix for the same namespace; moving the
        // prefix test first would report LUNAR_CLIENT for the bootstrap class.
        if (name.startsWith("net.badlion.client.")) {
            return Evidence.BADLION_CLIENT;
        }

        if (name.equals(
                "com.moonsworth.lunar"
                        + ".genesis.Genesis")) {
            return Evidence.LUNAR_BOOTSTRAP;
        }

        if (name.startsWith(
                "com.moonsworth.lunar.")
                || name.startsWith(
                "com.lunarclient.client.")) {
            return Evidence.LUNAR_CLIENT;
        }

        if (name.equals(
                "net.labymod.core.loader.vanilla"
                        + ".launchwrapper"
                        + ".LabyModLaunchWrapperTweaker")) {
            return Evidence.LABYMOD_4;
        }

        if (name.equals(
                "net.labymod.core.asm.LabyModCoreMod")
                || name.equals(
                "net.labymod.vanillaforge"
                        + ".LabyModTweaker")) {
            return Evidence.LABYMOD_LEGACY;
        }

        if (name.equals(
                "net.digitalingot.loader.chain"
                        + ".ChainEntrypoint")) {
            return Evidence.SHARED_CHAIN_ENTRYPOINT;
        }

        return null;
    }
}
