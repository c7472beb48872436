/*
 * Stand-in, not the real game: the client of the stand-in game (release 1.21.4, named namespace).
 * main creates the one client and runs its loop on the main thread ("Render thread"): 20 ticks a
 * second with one frame after each tick, and between them the tasks queued with execute (console
 * commands and work the add-on submits to the client thread). A frame draws the world and the
 * vanilla HUD into a BufferedImage, then the add-on's HUD and the open screen through the Hooks.
 * Input arrives from the console (standin.game.Console) and is offered to the Hooks first; what
 * they do not cancel, the game handles itself: ESC opens the pause screen or closes a vanilla
 * screen, F1 hides the GUI, and bound KeyMappings run in gameplay.
 * F2 saves a screenshot, F5 switches to third person, E opens the inventory and a left click hits
 * the entity under the crosshair; the world draws its entities as plain boxes with nametags.
 */
package net.minecraft.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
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

import javax.imageio.ImageIO;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.realmsclient.client.RealmsClient;
import com.mojang.realmsclient.gui.RealmsDataFetcher;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.SplashManager;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import standin.game.Console;
import standin.game.Glint;
import standin.game.Hooks;
import standin.game.Nametag;
import standin.game.Pack;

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
    /** Keys pressed by a console "press": they are let go after the next tick, which sees them held. */
    public final Set<Integer> pressed = ConcurrentHashMap.newKeySet();
    /** Where the last frame drew the chat's rows, oldest first. */
    private final List<Rectangle> chatRows = new ArrayList<>();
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
    /** The GUI scale on each axis that a mod sets in place of guiScale; 0 keeps guiScale. */
    public double guiScaleOverrideX, guiScaleOverrideY;
    /** The overlay a hurt entity is drawn with (the game's: red at 30 %) and whether it also covers worn armor. */
    public static final int HURT_OVERLAY = 0x4DFF0000;
    public int hurtOverlay = HURT_OVERLAY;
    public boolean hurtOverlayArmor;
    public boolean hideGui;
    public float mouseX, mouseY;
    public String clipboard = "";
    public volatile long ticks;
    public volatile int fps;
    /** Base URL of the session service the signed-in account joins servers (and badge challenges) through. */
    public String sessionService = "";
    /** The frame being composed, while a frame is drawn. */
    public BufferedImage frame;
    /** The game's folder (the launcher's default): screenshots/ and the add-ons' files. */
    public File gameDirectory = new File(System.getProperty("user.home"), ".minecraft");
    /**
     * The connection to the server (a local one in singleplayer) while in a world, a new one each join; a
     * network Connection when joined with the console's connect.
     */
    public Object connection;
    /** Resource packs in the game's order, and the order the pack screen lists them in (null: the game's). */
    public final List<Pack> packs = new CopyOnWriteArrayList<>();
    public Comparator<Pack> packOrder;
    /** Boss bars, action bar and debug screen; FOV, camera and light of the world view. */
    public final Gui gui = new Gui(this);
    public final GameRenderer renderer = new GameRenderer(this);
    /** Ticks before the held use key (right mouse button, -99) uses the item again; 4 after a use. */
    public int rightClickDelay;
    /** The window has the input focus. */
    public boolean focused = true;
    /** The title and subtitle shown on screen; empty for none. */
    public String title = "", subtitle = "";
    /** The signed-in account, and what the game built for it (see signIn). */
    public User user;
    private Proxy proxy = Proxy.NO_PROXY;
    private UserApiService userApiService;
    private ProfileKeyPairManager profileKeyPairManager;
    private ReportingContext reportingContext;
    private PropertyMap profileProperties = new PropertyMap();
    private SplashManager splashManager;
    private RealmsDataFetcher realmsDataFetcher;
    private final SkinManager skinManager = new SkinManager();
    private ClientTelemetryManager telemetryManager;
    private PlayerSocialManager playerSocialManager;
    /** Draws the world's terrain, particles, fog and clouds. */
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    /** The loaded resources: the game's own under the applied packs' (console: reload). */
    public final ResourceManager resources = new ResourceManager(this);
    /** Server hosts the game refuses to join, comma-separated. */
    public String blockedServers = "";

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
        client.signIn(User.launched(args));
        new Console(client).start();
        System.out.println("[Game] stand-in 1.21.4 running");
        client.run();
    }

    /** The account's services: its API service (from its token), keys, reports, Realms, telemetry. */
    private void signIn(User account) {
        user = account;
        userApiService = new YggdrasilAuthenticationService(proxy).createUserApiService(account.getAccessToken());
        profileKeyPairManager = ProfileKeyPairManager.create(userApiService, account, gameDirectory.toPath());
        reportingContext = ReportingContext.create(ReportEnvironment.local(), userApiService);
        splashManager = new SplashManager(account);
        realmsDataFetcher = new RealmsDataFetcher(new RealmsClient(account.getSessionId(), account.getName(), this));
        telemetryManager = new ClientTelemetryManager(this, userApiService, account);
        playerSocialManager = new PlayerSocialManager(this, userApiService);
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
            player.sprinting = held.contains(29);
            player.effects.removeIf(effect -> effect.ticks > 0 && --effect.ticks == 0);
            if (player.hurtTime > 0) player.hurtTime--;
            useTick();
            moveTick();
            renderer.tick();
            levelRenderer.tick();
        }
        for (Hooks hook : hooks) hook.tick();
        for (Integer code : pressed) if (pressed.remove(code)) key(code, false, false);
    }

    public void setScreen(Screen next) {
        Screen closed = screen;
        screen = next;
        if (closed != next) for (Hooks hook : hooks) hook.screenChanged(closed, next);
    }

    public void join(String address) {
        level = new ClientLevel();
        player = new LocalPlayer();
        player.name = user.getName();
        player.uuid = user.getProfileId();
        singleplayerServer = address == null ? new Object() : null;
        serverAddress = address;
        connection = new Object();
        setScreen(null);
    }

    public void leave() {
        level = null;
        player = null;
        if (connection instanceof Connection network) network.close();
        singleplayerServer = null;
        serverAddress = null;
        connection = null;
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
        if (code == -100 && current == null && level != null && crosshairEntity() != null) attack(crosshairEntity());
        if (code == 59) hideGui = !hideGui;
        else if (code == 60) screenshot();
        else if (code == 63 && current == null) renderer.perspective = renderer.perspective.equals("first") ? "back" : "first";
        else if (code == 61) gui.debug = !gui.debug;
        else if (current != null) current.keyPressed(code);
        else if (code == 1 && level != null) setScreen(new PauseScreen());
        else if (code == 18 && level != null) setScreen(new InventoryScreen(this));
        else if (code == 20 && level != null) setScreen(new ChatScreen());
        else if (!repeat) for (KeyMapping mapping : keyMappings) {
            if (mapping.code().getAsInt() == code) mapping.onPress().run();
        }
    }

    /** A chat line arrives; the hooks may keep it off the chat display. */
    public void receiveChat(String line) {
        for (Hooks hook : hooks) if (hook.chat(line)) return;
        chat.add(line);
    }

    /** A tab list row as shown, after the hooks. */
    public String tabRow(String row) {
        for (Hooks hook : hooks) row = hook.tabRow(row);
        return row;
    }

    /** A custom payload from the server. */
    public void payload(String channel, String text) {
        for (Hooks hook : hooks) hook.payload(channel, text);
    }

    public void text(int codePoint) {
        if (screen != null) screen.charTyped(codePoint);
        for (Hooks hook : hooks) hook.text(codePoint);
    }

    /** A mouse button; in gameplay it also acts as the key code -100 + button. */
    public void click(float x, float y, int button, boolean pressed) {
        mouseX = x;
        mouseY = y;
        Screen current = screen;
        for (Hooks hook : hooks) hook.pointer(x, y, button, pressed);
        for (int i = 0; current instanceof ChatScreen && i < chatRows.size(); i++) {
            if (chatRows.get(i).contains(x, y)) for (Hooks hook : hooks) hook.chatClicked(i, button, pressed);
        }
        if (current == null) key(-100 + button, pressed, false);
    }

    public void scroll(float x, float y, double delta) {
        boolean cancelled = false;
        for (Hooks hook : hooks) cancelled |= hook.scroll(x, y, delta);
        if (!cancelled && screen == null && player != null) {
            player.selected = Math.floorMod(player.selected - (int) Math.signum(delta), 9);
        }
    }

    /**
     * While the use key is held in gameplay, uses the held item each time the use delay has run out
     * (then 4 ticks), unless the item is cooling down; a held bow is drawn instead.
     */
    private void useTick() {
        if (rightClickDelay > 0) rightClickDelay--;
        player.cooldowns.replaceAll((id, ticks) -> ticks - 1);
        player.cooldowns.values().removeIf(ticks -> ticks <= 0);
        ItemStack hand = player.held();
        boolean using = held.contains(-99) && screen == null && hand != null;
        player.drawTicks = using && hand.id.equals("minecraft:bow") ? player.drawTicks + 1 : 0;
        if (!using || player.drawTicks > 0 || rightClickDelay > 0 || player.cooldowns.containsKey(hand.id)) return;
        rightClickDelay = 4;
        if (LocalPlayer.COOLDOWN_TICKS.containsKey(hand.id)) player.cooldowns.put(hand.id, LocalPlayer.COOLDOWN_TICKS.get(hand.id));
        System.out.println("[Game] use " + hand.id);
        for (Hooks hook : hooks) hook.itemUsed(hand.id);
    }

    /** A melee attack: the hooks see it, then the hit lands (1 damage) unless the target is still hurt. */
    public void attack(ClientLevel.Entity target) {
        for (Hooks hook : hooks) hook.attack(target);
        if (target.hurtTime > 0) return;
        target.hurtTime = 10;
        target.health -= 1;
        System.out.println("[Game] hit " + target.id + " health " + target.health);
        if (target.health <= 0) level.entities.remove(target.id);
    }

    /**
     * Moves the player each tick: held W (17) walks forward at 4.317 blocks a second times the speed
     * ratio (sprint, Speed, Slowness), and the motion moves it, then falls off to 60 % a tick and
     * stops below 0.003.
     */
    private void moveTick() {
        double yaw = Math.toRadians(player.yaw), walk = held.contains(17) && screen == null ? 0.21585 * renderer.speedRatio() : 0;
        player.x += player.motionX - Math.sin(yaw) * walk;
        player.y += player.motionY;
        player.z += player.motionZ + Math.cos(yaw) * walk;
        player.motionX = slowed(player.motionX);
        player.motionY = slowed(player.motionY);
        player.motionZ = slowed(player.motionZ);
    }

    private static double slowed(double motion) {
        return Math.abs(motion * 0.6) < 0.003 ? 0 : motion * 0.6;
    }

    /** The server sets the player's motion (e.g. knockback); the hooks see it. */
    public void motion(double x, double y, double z) {
        player.motionX = x;
        player.motionY = y;
        player.motionZ = z;
        for (Hooks hook : hooks) hook.motion(x, y, z);
    }

    /** The GUI scale on each axis: a mod's, else the game's option. */
    public double guiScaleX() {
        return guiScaleOverrideX > 0 ? guiScaleOverrideX : guiScale;
    }

    public double guiScaleY() {
        return guiScaleOverrideY > 0 ? guiScaleOverrideY : guiScale;
    }

    /** A sound at a position, at the volume the hooks leave it; the hooks hear it with its subtitle. */
    public void playSound(String id, float volume, double[] position, String subtitle) {
        for (Hooks hook : hooks) volume = hook.sound(id, volume);
        for (Hooks hook : hooks) hook.heard(id, subtitle, position, volume);
        System.out.println("[Game] sound " + id + " at " + position[0] + " " + position[1] + " " + position[2]
                + " volume " + volume);
    }

    /** The mouse turns the view by degrees, unless a hook keeps the player from turning. */
    public void turn(float deltaYaw, float deltaPitch) {
        boolean kept = false;
        for (Hooks hook : hooks) kept |= hook.turn(deltaYaw, deltaPitch);
        if (kept || player == null) return;
        player.yaw += deltaYaw;
        player.pitch = Math.max(-90, Math.min(90, player.pitch + deltaPitch));
    }

    /** Draws one frame: world, vanilla HUD, the add-on's HUD, then the open screen. */
    public BufferedImage render() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        frame = image;
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) Math.round(8 * guiScaleY()))
                .deriveFont(AffineTransform.getScaleInstance(guiScaleX() / guiScaleY(), 1)));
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
            float light = renderer.light();
            if (light < 1) {
                g.setColor(new Color(0, 0, 0, Math.round(255 * (1 - light))));
                g.fillRect(0, height / 2, width, height - height / 2);
            }
            renderer.fov(0f);
            levelRenderer.render(image, g, light);
            drawEntities(g);
            for (Hooks hook : hooks) hook.world(image, 0f);
            for (Hooks hook : hooks) hook.worldOverlay(image);
            if (!hideGui) {
                g.setColor(Color.WHITE);
                if (hooks.stream().noneMatch(hook -> hook.crosshair(image))) {
                    g.fillRect(width / 2 - 1, height / 2 - 6, 2, 12);
                    g.fillRect(width / 2 - 6, height / 2 - 1, 12, 2);
                }
                gui.render(image, g, line);
                ItemStack hand = player.held();
                Glint.drawHeld(this, g, line);
                g.drawString("[" + (player.selected + 1) + "] " + (hand == null ? "" : hand), width / 2 - 120, height - 8);
                g.drawString("Health " + player.health + "  Food " + player.food, width / 2 - 120, height - 8 - line);
                List<String> recent = chat.subList(Math.max(0, chat.size() - 10), chat.size());
                for (Hooks hook : hooks) recent = hook.chatShown(chat, recent);
                recent = recent.stream().map(this::shown).toList();
                int background = 0x80000000;
                float slide = 1f;
                if (!recent.isEmpty()) {
                    for (Hooks hook : hooks) background = hook.chatBackground(background);
                    for (Hooks hook : hooks) slide = hook.chatSlide(slide);
                }
                chatRows.clear();
                for (int i = 0; i < recent.size(); i++) {
                    int y = height - 8 - 3 * line - (recent.size() - 1 - i) * line + Math.round((1 - slide) * line);
                    chatRows.add(new Rectangle(2, y - g.getFontMetrics().getAscent(), (int) (320 * guiScale), line));
                    g.setColor(new Color(background, true));
                    g.fill(chatRows.get(i));
                    g.setColor(Color.WHITE);
                    g.drawString(recent.get(i), 4, y);
                }
                List<String> side = new ArrayList<>(level.sidebar);
                if (!level.sidebarTitle.isEmpty()) side.add(0, level.sidebarTitle);
                side.replaceAll(this::shown);
                if (hooks.stream().anyMatch(Hooks::hideSidebar)) side.clear();
                for (int i = 0; i < side.size(); i++) g.drawString(side.get(i), width - 160, height / 3 + i * line);
                if (held.contains(15) && hooks.stream().noneMatch(hook -> hook.tabList(image, line))) {
                    for (int i = 0; i < level.tabList.size(); i++) g.drawString(tabRow(shown(level.tabList.get(i))), width / 2 - 60, line * (i + 2));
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

    /** Text as shown, after the hooks rewrote it. */
    public String shown(String text) {
        for (Hooks hook : hooks) text = hook.shownText(text);
        return text;
    }

    /** The packs as the pack screen lists them. */
    public List<Pack> shownPacks() {
        List<Pack> shown = new ArrayList<>(packs);
        if (packOrder != null) shown.sort(packOrder);
        return shown;
    }

    /** The camera is off the player's eyes (F5 or an orbit), so the player itself shows. */
    public boolean cameraDetached() {
        return renderer.orbit || !renderer.perspective.equals("first");
    }

    /** The direction of a yaw and a pitch in degrees (x, y, z). */
    private static double[] look(double yawDegrees, double pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees), pitch = Math.toRadians(pitchDegrees);
        return new double[] {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
    }

    /**
     * Where a point of the world shows on the window, in pixels, with its depth; null behind the camera. The
     * camera is at the player's eyes, or 4 blocks off them out of first person (in front, looking back, for
     * "front"), and draws with the last frame's FOV.
     */
    public double[] project(double x, double y, double z) {
        boolean front = renderer.perspective.equals("front");
        double yaw = renderer.cameraYaw() + (front ? 180 : 0);
        double[] f = look(yaw, (renderer.orbit ? renderer.cameraPitch : player.pitch) * (front ? -1 : 1));
        double rx = -Math.cos(Math.toRadians(yaw)), rz = -Math.sin(Math.toRadians(yaw));
        double ux = -rz * f[1], uy = rz * f[0] - rx * f[2], uz = rx * f[1];
        double back = cameraDetached() ? 4 : 0;
        double dx = x - player.x + f[0] * back, dy = y - player.y - 1.62 + f[1] * back, dz = z - player.z + f[2] * back;
        double depth = dx * f[0] + dy * f[1] + dz * f[2];
        if (depth < 0.05) return null;
        double focal = height / 2.0 / Math.tan(Math.toRadians(renderer.fov / 2));
        return new double[] {width / 2.0 + (dx * rx + dz * rz) / depth * focal,
                height / 2.0 - (dx * ux + dy * uy + dz * uz) / depth * focal, depth};
    }

    /** The nearest entity whose box (0.6 x 1.8 blocks) the look from the eyes meets within reach (3 blocks). */
    public ClientLevel.Entity crosshairEntity() {
        double[] f = look(player.yaw, player.pitch), eye = {player.x, player.y + 1.62, player.z};
        ClientLevel.Entity nearest = null;
        double best = 3;
        for (ClientLevel.Entity entity : level.entities.values()) {
            double[] min = {entity.x - 0.3, entity.y, entity.z - 0.3}, max = {entity.x + 0.3, entity.y + 1.8, entity.z + 0.3};
            double near = 0, far = best;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                double a = (min[axis] - eye[axis]) / f[axis], b = (max[axis] - eye[axis]) / f[axis];
                if (Double.isNaN(a) || Double.isNaN(b)) continue;
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
            }
            if (near <= far) {
                nearest = entity;
                best = near;
            }
        }
        return nearest;
    }

    /** The entities (and in third person the player) as plain boxes with their nametags, far ones first. */
    private void drawEntities(Graphics2D g) {
        List<Nametag> tags = new ArrayList<>();
        for (ClientLevel.Entity e : level.entities.values()) {
            tags.add(new Nametag(e, false, e.name, e.x, e.y, e.z, e.health, e.maxHealth, e.absorption));
        }
        if (cameraDetached()) {
            tags.add(new Nametag(player, true, player.name, player.x, player.y, player.z, player.health, player.maxHealth, 0));
        }
        List<double[]> feet = new ArrayList<>();
        for (Nametag tag : tags) feet.add(project(tag.x, tag.y, tag.z));
        for (int i = tags.size() - 1; i >= 0; i--) {
            if (feet.get(i) == null || feet.get(i)[2] > 64) {
                tags.remove(i);
                feet.remove(i);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) order.add(i);
        order.sort(Comparator.comparingDouble(i -> -feet.get(i)[2]));
        for (int i : order) {
            Nametag tag = tags.get(i);
            double[] foot = feet.get(i), head = project(tag.x, tag.y + 1.8, tag.z);
            if (head == null) continue;
            double tall = foot[1] - head[1];
            g.setColor(new Color(tag.own ? 0x3F76E4 : tag.health > 0 ? 0x8E4B2C : 0x555555));
            g.fillRect((int) (foot[0] - tall / 6), (int) head[1], (int) Math.max(1, tall / 3), (int) Math.max(1, tall));
            if (tag.entity instanceof ClientLevel.Entity entity) drawWorn(g, entity, foot, head);
            for (Hooks hook : hooks) hook.nametag(tag);
            if (tag.visible) drawNametag(g, tag, (float) head[0], (float) head[1]);
        }
    }

    /**
     * Over an entity's box, its worn armor and, while it is hurt, the hurt overlay; the armor shows
     * through the overlay unless the overlay covers armor.
     */
    private void drawWorn(Graphics2D g, ClientLevel.Entity entity, double[] foot, double[] head) {
        double tall = foot[1] - head[1];
        Rectangle box = new Rectangle((int) (foot[0] - tall / 6), (int) head[1], (int) Math.max(1, tall / 3), (int) Math.max(1, tall));
        drawArmor(g, entity, box);
        if (entity.hurtTime <= 0) return;
        g.setColor(new Color(hurtOverlay, true));
        g.fillRect(box.x, box.y, box.width, box.height);
        if (!hurtOverlayArmor) drawArmor(g, entity, box);
    }

    /** Worn armor as grey bands across the box: helmet, chestplate, leggings and boots from the top. */
    private static void drawArmor(Graphics2D g, ClientLevel.Entity entity, Rectangle box) {
        g.setColor(new Color(0xA0A0A0));
        for (int slot = 0; slot < 4; slot++) {
            if (entity.armor[slot] != null) g.fillRect(box.x, box.y + box.height * (3 - slot) / 4, box.width, box.height / 4);
        }
    }

    /** A nametag above a head: its text on a dark plate, then the lines under it. */
    private void drawNametag(Graphics2D g, Nametag tag, float x, float headTop) {
        Graphics2D t = (Graphics2D) g.create();
        t.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round((float) (8 * guiScale * tag.scale)))));
        int w = t.getFontMetrics().stringWidth(tag.text), h = t.getFontMetrics().getHeight();
        float top = headTop - h - 4;
        t.setColor(new Color(0, 0, 0, Math.round(255 * Math.max(0, Math.min(1, tag.background)))));
        t.fillRect(Math.round(x - w / 2f - 2), Math.round(top), w + 4, h);
        int ascent = t.getFontMetrics().getAscent();
        if (tag.shadow) {
            t.setColor(new Color((tag.color & 0xFCFCFC) >> 2 | tag.color & 0xFF000000, true));
            t.drawString(tag.text, x - w / 2f + 1, top + ascent + 1);
        }
        t.setColor(new Color(tag.color, true));
        t.drawString(tag.text, x - w / 2f, top + ascent);
        float y = top + h + 1;
        for (Nametag.Line line : tag.below) y += line.draw(t, x, y);
        t.dispose();
    }

    private static final DateTimeFormatter SCREENSHOT_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /** F2: saves the frame as a PNG in the screenshots folder of the game directory, and says so in the chat. */
    public void screenshot() {
        BufferedImage image = render();
        File folder = new File(gameDirectory, "screenshots");
        for (Hooks hook : hooks) folder = hook.screenshotFolder(folder);
        String name = SCREENSHOT_NAME.format(LocalDateTime.now());
        File file = new File(folder, name + ".png");
        for (int i = 1; file.exists(); i++) file = new File(folder, name + "_" + i + ".png");
        try {
            folder.mkdirs();
            ImageIO.write(image, "png", file);
        } catch (IOException failure) {
            chat.add("Couldn't save screenshot: " + failure.getMessage());
            return;
        }
        System.out.println("[Game] screenshot " + file);
        boolean told = false;
        for (Hooks hook : hooks) told |= hook.screenshotSaved(file);
        if (!told) chat.add("Saved screenshot as " + file.getName());
    }
}
