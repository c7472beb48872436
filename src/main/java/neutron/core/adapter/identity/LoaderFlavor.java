/*
 * Works out which loader family hosts a client classloader from two kinds of evidence: the
 * loader's own class hierarchy, and whether known entrypoint classes resolve through it. Findings
 * go into an ordered set, overlaps are settled by preference, and any remaining disagreement is an
 * error. No evidence at all gives "vanilla".
 */
package neutron.core.adapter.identity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Identifies the loader family present in one raw client classloader.
 */
final class LoaderFlavor {
    private LoaderFlavor() { }

    static String detect(final ClassLoader loader, final String release) {
        final Set<String> families = new LinkedHashSet<>();
        // A null loader has no hierarchy to walk; find then passes null to Class.forName, which
        // searches the bootstrap loader.
        for (Class<?> c = loader == null ? null : loader.getClass(); c != null;
             c = c.getSuperclass()) {
            final String name = c.getName();
            if (name.startsWith("org.quiltmc.loader.")) families.add("quilt");
            if (name.startsWith("net.fabricmc.loader.")) families.add("fabric");
            if (name.startsWith("net.neoforged.fml.")) families.add("neoforge");
        }
        if (visible(loader, "org.quiltmc.loader.api.QuiltLoader")) families.add("quilt");
        if (visible(loader, "net.fabricmc.loader.api.FabricLoader")) families.add("fabric");
        if (visible(loader, "net.neoforged.fml.loading.FMLLoader")) families.add("neoforge");
        final Class<?> forge = find(loader, "net.minecraftforge.fml.loading.FMLLoader");
        // On release "1.20.1", the forge-package class counts as neoforge when its package vendor
        // is "NeoForged"; otherwise either forge class counts as forge.
        if (forge != null && "1.20.1".equals(release)
                && "NeoForged".equals(forge.getPackage().getImplementationVendor())) families.add("neoforge");
        else if (forge != null || visible(loader, "net.minecraftforge.fml.common.Loader")) families.add("forge");

        // When both of a pair are seen, quilt wins over fabric and neoforge over forge, so only
        // unrelated families, such as fabric with forge, reach the conflict error.
        if (families.contains("quilt")) families.remove("fabric");
        if (families.contains("neoforge")) families.remove("forge");
        if (families.size() > 1) throw new IllegalArgumentException(
                "Conflicting loader evidence " + families + " on " + loader);
        return families.isEmpty() ? "vanilla" : families.iterator().next();
    }

    private static boolean visible(final ClassLoader loader, final String name) {
        return find(loader, name) != null;
    }

    private static Class<?> find(final ClassLoader loader, final String name) {
        try {
            // Do not initialize the loader-owned entrypoint while classifying it.
            return Class.forName(name, false, loader);
        } catch (final ClassNotFoundException absent) {
            return null;
        }
    }
}
