/*
 * Stand-in version adapter, not a real one: the base of every stand-in port. A port class reads and
 * writes the stand-in game, prints one line whenever the core asks the game to do something (say),
 * and shows its own fields for the console's "state NAME". StandInAdapter.ports() registers each
 * port with one line, offering it under every interface its class implements. See PORTS.md.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import standin.game.Hooks;

public abstract class Port {
    protected final StandInAdapter adapter;
    protected final Minecraft mc;

    protected Port(StandInAdapter adapter) {
        this.adapter = adapter;
        this.mc = adapter.mc;
    }

    /** The simple name of the first port interface the class implements, e.g. CameraZoomAccess. */
    public String name() {
        Class<?>[] types = getClass().getInterfaces();
        return types.length == 0 ? getClass().getSimpleName() : types[0].getSimpleName();
    }

    /** Prints one line of what the core asked the game to do, e.g. "[CameraZoomAccess] fov 70.0 -> 17.5". */
    protected void say(String line) {
        System.out.println("[" + name() + "] " + line);
    }

    /** Draws text from its left end on its baseline, over the game's shadow (a quarter as bright) when asked. */
    protected static void drawText(Graphics2D g, String text, float x, float base, int argb, boolean shadow) {
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
            g.drawString(text, x + 2, base + 2);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, base);
    }

    /** A port that is also a Hooks listener hears the game while on, that is while the core has something installed. */
    protected void listen(boolean on) {
        mc.hooks.remove(this);
        if (on) mc.hooks.add((Hooks) this);
    }

    /** The game's name of a block or item from its id: "minecraft:oak_planks" is "Oak Planks". */
    static String displayName(String id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            if (!word.isEmpty()) name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** What "state NAME" prints: this port's own fields. */
    public String state() {
        StringBuilder line = new StringBuilder();
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                line.append(line.length() == 0 ? "" : " ").append(field.getName()).append('=').append(field.get(this));
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return line.toString();
    }
}
