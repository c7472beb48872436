/*
 * Reads a release id from the running client by calling a static getter on a constants class, then
 * one or more no-argument String accessors on the object it returns. The first method picks the
 * class and member names for a schema. The second resolves them in the client's own loader, stops
 * unless the caller's predicate accepts the constants class, and requires every accessor present
 * to return the same non-empty value.
 */
package neutron.core.adapter.identity;

import java.lang.reflect.Method;
import java.util.function.Predicate;

final class VersionAccessor {
    private VersionAccessor() { }

    static String read(final ClientSchema schema, final ClassLoader loader,
                               final Predicate<Class<?>> initialized) throws ReflectiveOperationException {
        switch (schema) {
            case V1201: return read(loader, initialized, "aa", "b", "ad", "b");
            case V1214: return read(loader, initialized, "ab", "b", "ag", "b");
            case V12111: return read(loader, initialized, "w", "b", "aa", "b");
            case INTERMEDIARY:
                return read(loader, initialized, "net.minecraft.class_155", "method_16673",
                        "net.minecraft.class_6489", "method_48018", "comp_4024");
            case SRG:
                return read(loader, initialized, "net.minecraft.SharedConstants", "m_183709_",
                        "net.minecraft.WorldVersion", "m_132492_");
            case NAMED:
                return read(loader, initialized, "net.minecraft.SharedConstants", "getCurrentVersion",
                        "net.minecraft.WorldVersion", "getId", "id");
            // The 1.8.9 schemas have no accessor and give null, leaving the decision to artifact
            // evidence.
            default: return null;
        }
    }

    private static String read(final ClassLoader loader,
                               final Predicate<Class<?>> initialized, final String constants,
                               final String getter, final String version, final String... accessors)
            throws ReflectiveOperationException {
        final Class<?> owner;
        final Class<?> type;
        try {
            // Loading without initialization means this lookup never runs static initializers
            // itself; only classes defined by the client's loader count.
            owner = Class.forName(constants, false, loader);
            if (owner.getClassLoader() != loader || !initialized.test(owner)) return null;
            type = Class.forName(version, false, loader);
            if (type.getClassLoader() != loader) return null;
        } catch (final ClassNotFoundException missing) {
            return null;
        }
        final Method current = ClientSchema.declared(owner, getter, type, true);
        if (current == null) return null;
        String id = null;
        Object instance = null;
        // Names are tried in order and missing ones skipped, so with none present the result is
        // null; the getter runs once, only when the first accessor is found.
        for (final String name : accessors) {
            final Method accessor = ClientSchema.declared(type, name, String.class, false);
            if (accessor == null) continue;
            if (instance == null) instance = current.invoke(null);
            if (instance == null) throw new IllegalArgumentException(constants + "." + getter
                    + " returned null");
            // declared matched a String return type, so this cast holds.
            final String value = (String) accessor.invoke(instance);
            if (value == null || value.isEmpty()) throw new IllegalArgumentException(
                    "Empty version from " + accessor);
            // For INTERMEDIARY and NAMED several names are tried; any that exist must return equal
            // strings.
            if (id != null && !id.equals(value)) throw new IllegalArgumentException(
                    "Conflicting WorldVersion accessors " + id + " and " + value);
            id = value;
        }
        return id;
    }
}
