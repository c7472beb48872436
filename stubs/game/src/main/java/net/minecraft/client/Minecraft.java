/*
 * Stand-in, not the real game: the client of the stand-in game (release 1.21.4, named namespace).
 * main creates the one client and runs its loop on the main thread ("Render thread"): 20 ticks a
 * second with one frame after each tick, and between them the tasks queued with execute (console
 * commands and work the add-on submits to the client thread). A frame draws the world and the
 * vanilla HUD into a BufferedImage, then the add-on's HUD and the open screen through the Hooks.
 * Input arrives from the console (standin.game.Console) and is offered to the Hooks first; what
 * they do not cancel, the game handles itself: ESC opens the pause screen or closes a vanilla
 * screen, F1 hides the GUI, and bound KeyMappings run in gameplay.
 */
package net.minecraft.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import standin.game.Console;
import standin.game.Hooks;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile Minecraft instance;

    /** The add-on's listeners at the game's hook sites. */
    public final List<Hooks> hooks = new CopyOnWriteArrayList<>();
    /** Bindings in the game's Controls; each runs on a press in gameplay. */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    /** What "state NAME" prints, by port name. */
    public final Map<String, Supplier<String>> states = new ConcurrentHashMap<>();
    /** Key and mouse codes held down. */
    public final Set<Integer> held = ConcurrentHashMap.newKeySet();
    /** Chat lines received, oldest first. */
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen = new TitleScreen();
    public Object singleplayerServer, pendingConnection;
    public String serverAddress;
    public int ping;
    public int width = 854, height = 480;
    public double guiScale = 2;
    public boolean hideGui;
    public float mouseX, mouseY;
    public String clipboard = "";
    public volatile long ticks;
    public volatile int fps;
    /** The frame being composed, while a frame is drawn. */
    public BufferedImage frame;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private Thread thread;

    /** One binding: its name, its current code and what a press does. */
    public record KeyMapping(String name, IntSupplier code, Runnable onPress) {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static void main(String[] args) {
        Thread.currentThread().setName("Render thread");
        Minecraft client = new Minecraft();
        client.thread = Thread.currentThread();
        instance = client;
        new Console(client).start();
        System.out.println("[Game] stand-in 1.21.4 running");
        client.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues a task for the loop thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void run() {
        long next = System.nanoTime(), second = next;
        int frames = 0;
        while (true) {
            try {
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) safely(task);
                }
            } catch (InterruptedException ignored) {
            }
            for (Runnable task; (task = tasks.poll()) != null; ) safely(task);
            safely(this::tick);
            safely(this::render);
            frames++;
            next += TICK_NANOS;
            long now = System.nanoTime();
            if (now - next > 1_000_000_000L) next = now;
            if (now - second >= 1_000_000_000L) {
                fps = frames;
                frames = 0;
                second = now;
            }
        }
    }

    private static void safely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError failure) {
            failure.printStackTrace();
        }
    }

    public void tick() {
        ticks++;
        if (level != null) {
            level.tick();
            player.effects.removeIf(effect -> effect.ticks > 0 && --effect.ticks == 0);
        }
        for (Hooks hook : hooks) hook.tick();
    }

    public void setScreen(Screen next) {
        Screen closed = screen;
        screen = next;
        if (closed != next) for (Hooks hook : hooks) hook.screenChanged(closed, next);
    }

    public void join(String address) {
        level = new ClientLevel();
        player = new LocalPlayer();
        singleplayerServer = address == null ? new Object() : null;
        serverAddress = address;
        setScreen(null);
    }

    public void leave() {
        level = null;
        player = null;
        singleplayerServer = null;
        serverAddress = null;
        setScreen(new TitleScreen());
    }

    public void key(int code, boolean pressed, boolean repeat) {
        if (pressed) held.add(code);
        else held.remove(code);
        int modifiers = (held.contains(42) || held.contains(54) ? 1 : 0)
                | (held.contains(29) || held.contains(157) ? 2 : 0)
                | (held.contains(56) || held.contains(184) ? 4 : 0);
        Screen current = screen;
        boolean cancelled = false;
        for (Hooks hook : hooks) cancelled |= hook.key(code, pressed, repeat, modifiers);
        if (cancelled || !pressed) return;
        if (code == 59) hideGui = !hideGui;
        else if (current != null) current.keyPressed(code);
        else if (code == 1 && level != null) setScreen(new Screen("Game Menu"));
        else if (!repeat) for (KeyMapping mapping : keyMappings) {
            if (mapping.code().getAsInt() == code) mapping.onPress().run();
        }
    }

    public void text(int codePoint) {
        for (Hooks hook : hooks) hook.text(codePoint);
    }

    /** A mouse button; in gameplay it also acts as the key code -100 + button. */
    public void click(float x, float y, int button, boolean pressed) {
        mouseX = x;
        mouseY = y;
        Screen current = screen;
        for (Hooks hook : hooks) hook.pointer(x, y, button, pressed);
        if (current == null) key(-100 + button, pressed, false);
    }

    public void scroll(float x, float y, double delta) {
        boolean cancelled = false;
        for (Hooks hook : hooks) cancelled |= hook.scroll(x, y, delta);
        if (!cancelled && screen == null && player != null) {
            player.selected = Math.floorMod(player.selected - (int) Math.signum(delta), 9);
        }
    }

    /** Draws one frame: world, vanilla HUD, the add-on's HUD, then the open screen. */
    public BufferedImage render() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        frame = image;
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) Math.round(8 * guiScale)));
        int line = g.getFontMetrics().getHeight();
        if (level == null) {
            g.setColor(new Color(0x2B2B33));
            g.fillRect(0, 0, width, height);
        } else {
            boolean day = level.dayTime % 24000 < 13000;
            g.setColor(new Color(level.raining ? 0x6B7580 : day ? 0x78A7FF : 0x0B1026));
            g.fillRect(0, 0, width, height / 2);
            g.setColor(new Color(0x5C8A3A));
            g.fillRect(0, height / 2, width, height - height / 2);
            for (Hooks hook : hooks) hook.world(image, 0f);
            if (!hideGui) {
                g.setColor(Color.WHITE);
                g.fillRect(width / 2 - 1, height / 2 - 6, 2, 12);
                g.fillRect(width / 2 - 6, height / 2 - 1, 12, 2);
                ItemStack hand = player.held();
                g.drawString("[" + (player.selected + 1) + "] " + (hand == null ? "" : hand), width / 2 - 120, height - 8);
                g.drawString("Health " + player.health + "  Food " + player.food, width / 2 - 120, height - 8 - line);
                List<String> recent = chat.subList(Math.max(0, chat.size() - 10), chat.size());
                for (int i = 0; i < recent.size(); i++) {
                    g.drawString(recent.get(i), 4, height - 8 - 3 * line - (recent.size() - 1 - i) * line);
                }
                List<String> side = new ArrayList<>(level.sidebar);
                if (!level.sidebarTitle.isEmpty()) side.add(0, level.sidebarTitle);
                for (int i = 0; i < side.size(); i++) g.drawString(side.get(i), width - 160, height / 3 + i * line);
                if (held.contains(15)) {
                    for (int i = 0; i < level.tabList.size(); i++) g.drawString(level.tabList.get(i), width / 2 - 60, line * (i + 2));
                }
                for (Hooks hook : hooks) hook.hud(image, 0f);
            }
        }
        Screen current = screen;
        if (current != null) {
            current.render(g, width, height);
            for (Hooks hook : hooks) hook.screen(current, image, mouseX, mouseY);
        }
        g.dispose();
        frame = null;
        return image;
    }
}
