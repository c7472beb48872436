/*
 * Lists the client layouts the identification code can recognise, each pairing an optional release
 * and a namespace label with the names expected on the client class: a static no-argument getter
 * returning that class, a no-argument void instance method, and an instance field of a given type.
 * detect tries every constant against a class and requires exactly one to match by class name and
 * declarations. supports then says whether a release id fits the chosen constant, and declared is
 * shared with the version accessor lookup.
 */
package neutron.core.adapter.identity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Minimal identifying schema for each client namespace Neutron supports.
 */
enum ClientSchema {
    NOTCH("1.8.9", "legacy-notch", "ave", "A", "s", "h", "bew"),
    MCP("1.8.9", "legacy-mcp", "net.minecraft.client.Minecraft", "getMinecraft",
            "runTick", "thePlayer", "net.minecraft.client.entity.EntityPlayerSP"),
    LEGACY_SRG("1.8.9", "legacy-srg", "net.minecraft.client.Minecraft", "func_71410_x",
            "func_71407_l", "field_71439_g", "net.minecraft.client.entity.EntityPlayerSP"),
    V1201("1.20.1", "official", "enn", "N", "s", "t", "fiy"),
    V1214("1.21.4", "official", "flk", "Q", "t", "t", "gkx"),
    V12111("1.21.11", "official", "gfj", "V", "x", "s", "hnh"),
    SRG("1.20.1", "srg", "net.minecraft.client.Minecraft", "m_91087_",
            "m_91398_", "f_91074_", "net.minecraft.client.player.LocalPlayer"),
    INTERMEDIARY(null, "intermediary", "net.minecraft.class_310", "method_1551",
            "method_1574", "field_1724", "net.minecraft.class_746"),
    NAMED(null, "named", "net.minecraft.client.Minecraft", "getInstance",
            "tick", "player", "net.minecraft.client.player.LocalPlayer");

    /**
     * Null for INTERMEDIARY and NAMED, which supports handles by rule instead of one fixed id.
     */
    final String release;
    final String namespace;
    private final String owner;
    private final String getter;
    private final String tick;
    private final String field;
    private final String playerType;

    ClientSchema(final String release, final String namespace, final String owner,
                 final String getter,
                 final String tick, final String field, final String playerType) {
        this.release = release;
        this.namespace = namespace;
        this.owner = owner; this.getter = getter; this.tick = tick;
        this.field = field; this.playerType = playerType;
    }

    /**
     * Constants with a release accept only that exact id; INTERMEDIARY accepts three listed ids;
     * NAMED accepts any id except "1.8.9", for example "26.1".
     */
    boolean supports(final String id) {
        if (release != null) return release.equals(id);
        if (this == INTERMEDIARY) return id.equals("1.20.1") || id.equals("1.21.4") || id.equals("1.21.11");
        return !id.equals("1.8.9");
    }

    static ClientSchema detect(final Class<?> client) {
        ClientSchema match = null;
        for (final ClientSchema schema : values()) {
            // MCP, LEGACY_SRG, SRG and NAMED share an owner name, so the declaration check is what
            // separates them; if two constants still match, detect rejects the class as ambiguous
            // instead of picking one by order.
            if (schema.owner.equals(client.getName()) && schema.matches(client)) {
                if (match != null) throw new IllegalArgumentException(
                        "Ambiguous client namespaces " + match.namespace + " and " + schema.namespace
                                + " on " + client);
                match = schema;
            }
        }
        if (match == null) throw new IllegalArgumentException("Unknown client namespace on " + client);
        return match;
    }

    private boolean matches(final Class<?> client) {
        final Method get = declared(client, getter, client, true);
        if (get == null || declared(client, tick, void.class, false) == null) return false;
        for (final Field f : client.getDeclaredFields()) {
            // The field type must come from the client's own classloader, so a same-named class
            // from another loader does not count.
            if (field.equals(f.getName()) && !Modifier.isStatic(f.getModifiers()) && playerType.equals(f.getType().getName())
                    && f.getType().getClassLoader() == client.getClassLoader()) {
                return true;
            }
        }
        return false;
    }

    static Method declared(final Class<?> owner, final String name, final Class<?> returns,
                                          final boolean isStatic) {
        for (final Method m : owner.getDeclaredMethods()) {
            // Requires the exact return type and zero parameters, returns the first match in
            // getDeclaredMethods order, and never searches inherited methods.
            if (m.getName().equals(name) && m.getReturnType() == returns && m.getParameterCount() == 0
                    && Modifier.isStatic(m.getModifiers()) == isStatic) return m;
        }
        return null;
    }
}
