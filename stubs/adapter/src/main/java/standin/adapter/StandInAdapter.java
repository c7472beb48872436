/*
 * Stand-in version adapter, not a real one: the VersionAdapter over the stand-in game. Its client
 * thread is the game's loop thread, and its hooks are one standin.game.Hooks listener that delivers
 * the game's ticks, input and frames to the core's SessionEvents. Before the game acts on a key the
 * listener asks the core: in a vanilla screen consumeNativeKey, in gameplay claimsQuickplayKey, and
 * in a feature screen the TextEditor mode, which keeps the game's global keys (F1) from acting while
 * the core types, captures a binding or lays out the HUD. Feature ports are the Port classes
 * registered in ports(); see PORTS.md.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TextEditor;
import standin.adapter.StandInScreens.FeatureScreen;
import standin.game.Hooks;

public final class StandInAdapter implements VersionAdapter, ClientThread, HookInstaller {
    final Host host;
    final Minecraft mc;
    private final StandInGame game;
    private final StandInScreens screens;
    private final StandInRender render;
    private final Map<Class<?>, Port> ports = new HashMap<>();
    private Hooks installed;

    private StandInAdapter(Host host, Minecraft mc) {
        this.host = host;
        this.mc = mc;
        this.game = new StandInGame(mc);
        this.screens = new StandInScreens(mc);
        this.render = new StandInRender(mc);
        ports();
    }

    /** Opens over the running stand-in game, waiting up to 10 s for its client to exist. */
    static StandInAdapter open(Host host) throws InterruptedException {
        for (int waited = 0; Minecraft.getInstance() == null; waited += 10) {
            if (waited >= 10_000) throw new IllegalStateException("The stand-in game did not start");
            Thread.sleep(10);
        }
        return new StandInAdapter(host, Minecraft.getInstance());
    }

    /** Every stand-in port, one line each. */
    private void ports() {
        add(new BadgePresencePort(this));
        add(new WearablesPort(this));
        add(new WardrobePreviewPort(this));
        add(new SkinLayersPort(this));
        add(new HealthIndicatorPort(this));
        add(new NametagPort(this));
        add(new NicknamePort(this));
        add(new SelectedPackPort(this));
        add(new PackOrganizerPort(this));
        add(new PlaytimePort(this));
        add(new ConsumableInventoryPort(this));
        add(new MeleeObservationPort(this));
        add(new QuickplayPort(this));
        add(new FoodValuesPort(this));
        add(new SidebarPort(this));
        add(new ScrollableTooltipPort(this));
        add(new ScreenshotPort(this));
        add(new RewindPort(this));
        add(new ReplayTapPort(this));
        add(new ReplayPlaybackPort(this));
        add(new WorldOverlayPort(this));
        add(new TargetHudPort(this));
        add(new LocatorTeammatesPort(this));
        add(new LocatorBarPort(this));
        add(new HeightPlanePort(this));
        add(new DebugWorldPort(this));
        add(new PotionFoilPort(this));
        add(new DisplayChatFilterPort(this));
        add(new FrontViewPort(this));
        add(new SoundVolumePort(this));
        add(new TabStylePort(this));
        add(new TeamViewPort(this));
        add(new PlaytimePort(this));
        add(new TierDisplayPort(this));
        add(new SkyTimePort(this));
        add(new WeatherStylePort(this));
        add(new TitleStylePort(this));
        add(new TntLabelPort(this));
        add(new ToggleSprintPort(this));
        add(new CrosshairTargetPort(this));
        add(new WaypointPort(this));
        add(new CuiFeedPort(this));
        add(new ActionBarPort(this));
        add(new SubtitleFeedPort(this));
        add(new BossFeedPort(this));
        add(new CombatFeedPort(this));
        add(new ItemUseFeedPort(this));
        add(new WorldDayPort(this));
        add(new DebugRowsPort(this));
        add(new UseDelayPort(this));
        add(new WorldFovPort(this));
        add(new OrbitCameraPort(this));
        add(new OwnedGammaPort(this));
        add(new ChatPort(this));
        add(new IncomingChatPort(this));
        add(new ChatOutputPort(this));
        add(new LocalEmotesPort(this));
        add(new HypixelServerPort(this));
        add(new HypixelTabPort(this));
        add(new InventoryPresentationPort(this));
        add(new TrackedInventoryPort(this));
        add(new WorldMarkersPort(this));
        add(new MinimapPort(this));
        add(new WorldFrameHistoryPort(this));
        add(new WorldPostPort(this));
        add(new G2mGlintPort(this));
        add(new G2mGuiScalePort(this));
        add(new G2mHitColorPort(this));
        add(new G2mHorsePort(this));
        add(new G2mInventoryPort(this));
        add(new G2mKillSoundsPort(this));
        add(new G2mKnockbackPort(this));
        add(new G2mPlayerContextPort(this));
        add(new G2mMumblePosePort(this));
    }

    /** Offers a port under every interface its class implements. */
    void add(Port port) {
        for (Class<?> type : port.getClass().getInterfaces()) ports.put(type, port);
        mc.states.put(port.name(), port::state);
    }

    @Override public GameAccess game() { return game; }
    @Override public InputBackend input() { return game; }
    @Override public ScreenFactory screens() { return screens; }
    @Override public RenderBackend render() { return render; }
    @Override public HookInstaller hooks() { return this; }
    @Override public ClientThread clientThread() { return this; }

    @Override
    public <T> Optional<T> feature(Class<T> port) {
        return Optional.ofNullable(port.cast(ports.get(port)));
    }

    @Override
    public void close() {
        render.close();
        for (Port port : ports.values()) mc.states.remove(port.name());
        // Every listener the provider's classes added, ports' inner listeners included: the game outlives the provider.
        mc.hooks.removeIf(hook -> hook.getClass().getClassLoader() == StandInAdapter.class.getClassLoader());
        System.out.println("[VersionAdapter] closed");
    }

    @Override
    public boolean isCurrent() {
        return mc.isSameThread();
    }

    @Override
    public Future<?> submit(Runnable action) {
        FutureTask<?> task = new FutureTask<>(action, null);
        mc.execute(task);
        return task;
    }

    @Override
    public void install(SessionEvents events) {
        installed = new Listener(events);
        mc.hooks.add(installed);
        System.out.println("[HookInstaller] installed");
    }

    @Override public boolean active(String feature) { return installed != null; }
    @Override public String unavailableReason(String feature) { return null; }

    @Override
    public void restore() {
        mc.hooks.remove(installed);
        installed = null;
        System.out.println("[HookInstaller] restored");
    }

    /** The game's hook sites, delivering to the core. */
    private final class Listener implements Hooks {
        private final SessionEvents events;

        Listener(SessionEvents events) {
            this.events = events;
        }

        @Override public void tick() { events.tick(); }

        @Override
        public boolean key(int code, boolean pressed, boolean repeat, int modifiers) {
            Screen screen = mc.screen;
            boolean feature = screen instanceof FeatureScreen;
            if (screen != null && !feature && events instanceof ScreenKeyEvents keys
                    && keys.consumeNativeKey(code, pressed, repeat, modifiers)) return true;
            boolean claimed = screen == null && events instanceof QuickplayKeyEvents quickplay
                    && quickplay.claimsQuickplayKey(code);
            ScreenKeyEvents.dispatch(events, code, pressed, repeat, modifiers);
            return claimed || feature && events instanceof TextEditor editor
                    && editor.editorMode() != TextEditor.Mode.NONE;
        }

        @Override
        public void text(int codePoint) {
            if (mc.screen instanceof FeatureScreen) events.text(codePoint);
        }

        @Override
        public void pointer(float x, float y, int button, boolean pressed) {
            events.pointer(x, y, button, pressed);
        }

        @Override
        public boolean scroll(float x, float y, double delta) {
            events.scroll(x, y, delta);
            return mc.screen instanceof FeatureScreen;
        }

        @Override
        public void hud(BufferedImage frame, float partialTicks) {
            events.hud(render.frame(frame, partialTicks));
        }

        @Override
        public void screen(Screen screen, BufferedImage frame, float mouseX, float mouseY) {
            if (screen instanceof FeatureScreen feature) {
                events.screen(feature.kind, render.frame(frame, 0f), mouseX, mouseY);
            }
        }

        @Override
        public void screenChanged(Screen closed, Screen opened) {
            if (closed instanceof FeatureScreen feature) events.closed(feature.kind);
        }
    }
}
