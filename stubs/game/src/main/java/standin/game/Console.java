/*
 * Stand-in, not the real game: the typed-command console of the stand-in game. It reads one
 * command a line from standard input (so a run can be scripted with "< script.txt") and runs it on
 * the game's loop thread, waiting for it before reading the next line. "tick N" waits until N more
 * ticks have run and "sleep MS" waits in real time; "quit" and the end of input exit the game,
 * which runs the add-on's shutdown while the loop goes on. Commands:
 *   tick N | sleep MS | frame [FILE.png] | quit
 *   key CODE down|up|press        (old LWJGL-2 codes: Right Shift 54, ESC 1, F1 59; mouse -100+button;
 *                                  a press holds the key down until the next tick has run)
 *   type TEXT | click X Y [BUTTON] [down|up] | move X Y | scroll X Y DELTA
 *   set FIELD[.INDEX] VALUE       (a field of the player, the world or the client, e.g. set health 7)
 *   chat TEXT | sidebar title TEXT|clear|ROW | tab clear|NAME
 *   entity ID TYPE X Y Z [HEALTH [NAME]] | entity ID remove
 *   effect ID AMPLIFIER TICKS [NAME] | effect clear
 *   payload CHANNEL TEXT | team clear|NAME
 *   join [ADDRESS] | leave | state [PORT]
 *   entity ID armor SLOT ITEM     (0 boots .. 3 helmet)
 *   pack add ID [DESCRIPTION] | pack select|unselect|server ID | pack server none
 *   actionbar TEXT | boss ID PROGRESS NAME | boss ID remove
 *   sound ID [VOLUME [X Y Z [SUBTITLE]]]   (at the player when no position is given)
 *   attack ID | damage AMOUNT | turn DYAW DPITCH   (a melee hit; the player hurt; a mouse turn in degrees)
 *   motion DX DY DZ | entity ID attribute NAME VALUE   (the player's motion in blocks a tick; an attribute)
 *   block X Y Z [X2 Y2 Z2] ID     (places blocks, a box of them with X2 Y2 Z2; ID minecraft:air digs)
 *   reload | connect HOST:PORT    (the resources again, with the applied packs; join a server over the network)
 */
package standin.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.world.item.ItemStack;

public final class Console extends Thread {
    private final Minecraft mc;

    public Console(Minecraft mc) {
        super("Console");
        setDaemon(true);
        this.mc = mc;
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) continue;
                if (words[0].equals("quit")) break;
                try {
                    command(words, line.trim());
                } catch (ExecutionException failure) {
                    System.out.println("[Game] " + line.trim() + ": " + failure.getCause());
                } catch (Exception failure) {
                    System.out.println("[Game] " + line.trim() + ": " + failure);
                }
            }
        } catch (IOException ignored) {
        }
        System.exit(0);
    }

    private void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "tick" -> {
                long target = mc.ticks + (w.length > 1 ? Long.parseLong(w[1]) : 1);
                while (mc.ticks < target) Thread.sleep(5);
            }
            case "sleep" -> Thread.sleep(Long.parseLong(w[1]));
            default -> {
                FutureTask<Void> task = new FutureTask<>(() -> {
                    onLoop(w, rest(line, 1));
                    return null;
                });
                mc.execute(task);
                task.get();
            }
        }
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private void onLoop(String[] w, String args) throws Exception {
        switch (w[0]) {
            case "frame" -> {
                var image = mc.render();
                if (w.length > 1) {
                    if (!ImageIO.write(image, "png", new File(w[1]))) throw new IOException("No PNG writer");
                    System.out.println("[Game] frame " + w[1]);
                }
            }
            case "key" -> {
                int code = Integer.parseInt(w[1]);
                String action = w.length > 2 ? w[2] : "press";
                if (mc.pressed.remove(code) || action.equals("up")) mc.key(code, false, false);
                if (!action.equals("up")) mc.key(code, true, false);
                if (action.equals("press")) mc.pressed.add(code);
            }
            case "type" -> args.codePoints().forEach(mc::text);
            case "click" -> {
                float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                String action = w.length > 4 ? w[4] : "press";
                if (!action.equals("up")) mc.click(x, y, button, true);
                if (!action.equals("down")) mc.click(x, y, button, false);
            }
            case "move" -> {
                mc.mouseX = Float.parseFloat(w[1]);
                mc.mouseY = Float.parseFloat(w[2]);
            }
            case "scroll" -> mc.scroll(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Double.parseDouble(w[3]));
            case "set" -> set(w[1], rest(args, 1));
            case "chat" -> mc.receiveChat(args);
            case "sidebar" -> {
                if (w[1].equals("clear")) world().sidebar.clear();
                else if (w[1].equals("title")) world().sidebarTitle = rest(args, 1);
                else world().sidebar.add(args);
            }
            case "tab" -> {
                if (w[1].equals("clear")) world().tabList.clear();
                else world().tabList.add(args);
            }
            case "entity" -> {
                if (w[2].equals("remove")) world().entities.remove(w[1]);
                else if (w[2].equals("armor")) world().entities.get(w[1]).armor[Integer.parseInt(w[3])] = w[4];
                else if (w[2].equals("attribute")) world().entities.get(w[1]).attributes.put(w[3], Double.parseDouble(w[4]));
                else world().entities.put(w[1], new ClientLevel.Entity(w[1], w[2], w.length > 7 ? rest(args, 6) : w[2],
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]),
                        w.length > 6 ? Float.parseFloat(w[6]) : 20f));
            }
            case "effect" -> {
                if (w[1].equals("clear")) you().effects.clear();
                else you().effects.add(new LocalPlayer.Effect(w[1], w.length > 4 ? rest(args, 3) : null,
                        Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            }
            case "pack" -> pack(w, rest(args, 2));
            case "actionbar" -> mc.gui.actionBar = args;
            case "boss" -> {
                if (w[2].equals("remove")) world().bossBars.remove(w[1]);
                else world().bossBars.put(w[1], new ClientLevel.BossBar(rest(args, 2), Float.parseFloat(w[2])));
            }
            case "sound" -> mc.playSound(w[1], w.length > 2 ? Float.parseFloat(w[2]) : 1,
                    w.length > 5 ? new double[] {Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])}
                            : new double[] {you().x, you().y, you().z}, w.length > 6 ? rest(args, 5) : null);
            case "attack" -> mc.attack(world().entities.get(w[1]));
            case "damage" -> {
                you().health -= Float.parseFloat(w[1]);
                you().hurtTime = 10;
                for (Hooks hook : mc.hooks) hook.hurt(Float.parseFloat(w[1]));
            }
            case "motion" -> {
                you();
                mc.motion(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            }
            case "turn" -> mc.turn(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "block" -> {
                int[] c = new int[6];
                for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(w[w.length > 5 ? i + 1 : i % 3 + 1]);
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                            world().terrain.set(x, y, z, w[w.length - 1]);
                        }
                    }
                }
            }
            case "payload" -> mc.payload(w[1], rest(args, 1));
            case "team" -> {
                if (w[1].equals("clear")) world().teammates.clear();
                else world().teammates.add(args);
            }
            case "reload" -> mc.resources.reload();
            case "connect" -> Connection.connect(mc, w[1]);
            case "join" -> mc.join(w.length > 1 ? w[1] : null);
            case "leave" -> mc.leave();
            case "state" -> {
                if (w.length > 1) {
                    Supplier<String> port = mc.states.get(w[1]);
                    System.out.println("[" + w[1] + "] " + (port == null ? "not offered" : port.get()));
                } else {
                    for (Object part : new Object[] {mc, mc.player, mc.level}) {
                        if (part != null) System.out.println("[Game] " + fields(part));
                    }
                    System.out.println("[Game] ports " + mc.states.keySet());
                }
            }
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private void pack(String[] w, String description) {
        if (w[1].equals("add")) {
            mc.packs.add(new Pack(w[2], description));
            return;
        }
        for (Pack pack : mc.packs) {
            switch (w[1]) {
                case "select", "unselect" -> {
                    if (!pack.id.equals(w[2])) continue;
                    pack.selected = w[1].equals("select");
                    if (pack.selected) pack.selectedAt = mc.ticks;
                }
                case "server" -> pack.server = pack.id.equals(w[2]);
                default -> throw new IllegalArgumentException("unknown pack command");
            }
        }
    }

    private ClientLevel world() {
        if (mc.level == null) throw new IllegalStateException("not in a world");
        return mc.level;
    }

    private LocalPlayer you() {
        world();
        return mc.player;
    }

    /** Sets a public field of the player, the world or the client, in that order of search. */
    private void set(String path, String value) throws ReflectiveOperationException {
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        for (Object owner : new Object[] {mc.player, mc.level, mc}) {
            if (owner == null) continue;
            Field field;
            try {
                field = owner.getClass().getField(name);
            } catch (NoSuchFieldException elsewhere) {
                continue;
            }
            Object old;
            Object parsed;
            if (dot < 0) {
                old = field.get(owner);
                parsed = parse(field.getType(), value);
                field.set(owner, parsed);
            } else {
                int index = Integer.parseInt(path.substring(dot + 1));
                Object array = field.get(owner);
                old = Array.get(array, index);
                parsed = parse(field.getType().getComponentType(), value);
                Array.set(array, index, parsed);
            }
            System.out.println("[Game] " + path + " " + old + " -> " + parsed);
            return;
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object parse(Class<?> type, String value) {
        if (type == String.class) return value;
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == ItemStack.class) return ItemStack.parse(value);
        throw new IllegalArgumentException("cannot set a " + type.getSimpleName());
    }

    private static String fields(Object owner) {
        StringBuilder line = new StringBuilder(owner.getClass().getSimpleName());
        for (Field field : owner.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object value = field.get(owner);
                line.append(' ').append(field.getName()).append('=')
                        .append(value instanceof Object[] array ? Arrays.toString(array) : value);
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return line.toString();
    }
}
