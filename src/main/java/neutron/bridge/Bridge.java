/*
 * Routes calls from patched host code into one replaceable Handler held in the static volatile
 * field handler, so each hook site needs only a single static call. Every entry point copies that
 * field into a local once. With no handler it returns the value it was given or a fixed neutral
 * answer such as false, true or null; otherwise the handler may observe or replace the value, and
 * anything it throws goes through report to that same handler. Some calls keep state only in
 * values the caller holds: the identity set of F3 rows, the packed layout size and the undo
 * Runnables from the begin methods, which must be handed back to the matching end method.
 */
package neutron.bridge;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Static entry points for the hooks. Each call forwards to the installed
 * {@link Handler}; when no handler is installed the vanilla value is returned
 * unchanged, and anything the handler throws is reported back to it instead of
 * escaping into the caller.
 */
public final class Bridge {

    /**
     * Contract between the hook sites and the installed implementation. Methods with a default
     * body answer with the value they receive, or with the neutral result Bridge also uses when no
     * handler is installed, so an implementation overrides only what it changes. The abstract
     * ones, such as onTick, renderHud, the freelook, fog, weather and nametag methods and
     * onHookError, must be written by every implementation.
     */
    public interface Handler {
        /**
         * stage is 0, 1 or 2, set by handDebugEntry, handDebugItem and handDebugExit respectively,
         * so one override can tell the three call points apart.
         */
        default void handDebug(int stage, Object renderer, float partialTicks, int pass) {}

        /**
         * Observation only: Bridge.handDebugFov returns the degrees it was given whatever this
         * method does.
         */
        default void handDebugFov(float fov) {}

        default void visualBeforeSave() {}

        /**
         * Whatever int comes back is used as the light value as is; Bridge applies no range check
         * to it.
         */
        default int visualLight(int light, Object blockState) {
            return light;
        }

        /**
         * A null result is treated by Bridge.visualFaces as keeping the given list, so null and
         * the default body both leave the faces alone.
         */
        default List<?> visualFaces(List<?> faces, Object structure, Object entityState, Object posMatrix,
                Object translucent) {
            return faces;
        }

        /**
         * Bridge.visualColor accepts the result only if it is the same object as color or an
         * instance of color's own class; anything else, null included, is discarded in favour of
         * color.
         */
        default Object visualColor(Object color, Object containerOrClient, boolean forInventory) {
            return color;
        }

        default void visualAtlas(Object texture, Object sprites) {}

        /**
         * True is the neutral answer here, and Bridge also answers true when no handler is
         * installed or this call throws, so only an explicit false changes the outcome.
         */
        default boolean visualAnimate(Object sprite) {
            return true;
        }

        /**
         * Same true-by-default convention as visualAnimate: false is the only answer that changes
         * anything.
         */
        default boolean visualAdmit(Object emitter) {
            return true;
        }

        /**
         * Only a true answer changes the hook's outcome; false is also what Bridge returns without
         * a handler or after a failure.
         */
        default boolean styleMenu(Object button, int x, int y, int width, int height, int mouseX, int mouseY,
                String label) {
            return false;
        }

        /**
         * Abstract, so every handler must implement it; Bridge.tick is its caller in this class
         * and reports anything it throws instead of letting it escape.
         */
        void onTick();

        default void saveBeforeQuit() {
        }

        default void onMouseEvent() {
        }

        /**
         * Called by Bridge.keyboardEvent only when that method is told an event is present;
         * Bridge.mouseEvent gates onMouseEvent the same way.
         */
        void onKeyboardEvent();

        void renderHud(float partialTicks);

        void drawScreen(Object screen, int mouseX, int mouseY, int width, int height, float partialTicks);

        void mouseClicked(Object screen, int mouseX, int mouseY, int mouseButton);

        void mouseReleased(Object screen, int mouseX, int mouseY, int state);

        void mouseInput(Object screen, int mouseX, int mouseY);

        void keyTyped(Object screen, char typedChar, int keyCode);

        void screenClosed(Object screen);

        /**
         * Receives whether the crosshair was rendered and returns the flag Bridge passes back;
         * after a failure the original flag is kept.
         */
        boolean crosshair(boolean rendered);

        void renderWorld(float partialTicks);

        default void worldEditPayload(Object networkManager, Object payload) {
        }

        /**
         * changingFov is passed straight through from Bridge.fieldOfView, and the returned float
         * replaces the modified value.
         */
        float fieldOfView(float modified, boolean changingFov);

        default void rawMouse(Object mouseHelper) {
        }

        default void rawMouseGrab() {
        }

        default void rawControlsInit(Object controls) {
        }

        default void rawControlsClick(Object controls) {
        }

        /**
         * The returned delta replaces the one the caller read; 0 is an ordinary value here, not a
         * signal to Bridge.
         */
        int mouseWheel(int dWheel);

        float mouseSensitivity(float sensitivity);

        boolean skipHurtCamera();

        float cameraEyeHeight(float original);

        /**
         * Reached only through Bridge.itemSwing; its four-argument overload asks this only when
         * both the swing and the equip lowering are exactly zero.
         */
        float itemSwing(float modified, Object renderer, float partialTicks);

        void rodPose(Object renderer);

        boolean oldBowPose(Object renderer, float partialTicks);

        boolean oldFoodPose(Object renderer, float partialTicks);

        boolean armorTint(boolean original);

        boolean drawBlockOverlay(Object player, Object objectMouseOver, int subID, float partialTicks);

        /**
         * Receives every Throwable that Bridge catches from this handler's hooks and from the undo
         * Runnables of the begin methods. Anything thrown here is discarded by Bridge.report, so a
         * failing error handler cannot trigger another report.
         */
        void onHookError(Throwable error);

        default String actionBarText(Object fontRenderer, String text, int x, int y, int color) {
            return text;
        }

        default boolean removeMarkerAtTarget() {
            return false;
        }

        default void heldItemOffset() {
        }

        default void heldItemPose() {
        }

        default void heldMapPose() {
        }

        default void restoreHeldMapPose() {
        }

        /**
         * A rectangle given by its minimum and maximum X and Z; Bridge forwards the four ints
         * unchanged and does not check that each minimum is below its maximum.
         */
        default void minimapDirty(int minX, int minZ, int maxX, int maxZ) {
        }

        default void replayScreenDraw(Object screen, int mouseX, int mouseY, int pass, int something,
                float partialTicks) {
        }

        default void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        }

        default void replayScreenMouseReleased(Object screen, int mouseX, int mouseY, int state) {
        }

        default void replayScreenMouseInput(Object screen, int visibleHeight, int totalHeight) {
        }

        default void replayScreenKeyTyped(Object screen, char typedChar, int keyCode) {
        }

        default void replayScreenClosed(Object screen) {
        }

        default boolean skipReplayWorldTick(Object world) {
            return false;
        }

        default boolean replayMenuClick(Object button) {
            return false;
        }

        default boolean replayViewerHideHud() {
            return false;
        }

        default void replayFrame(Object replayHandler, Object indexedUniqueMap) {
        }

        default void replayLocalPacket(Object replayHandler, Object packet) {
        }

        /**
         * A non-null result is an undo action that Bridge.endGuiScaleDraw runs later; null means
         * there is nothing to undo and that end call does nothing.
         */
        default Runnable beginGuiScaleDraw(Object fontRenderer, boolean chat) {
            return null;
        }

        default int guiScale(int scale) {
            return scale;
        }

        default Object guiScaleMouseResolution(Object original, boolean chat) {
            return original;
        }

        /**
         * Null keeps the caller's size; otherwise Bridge.guiScaleLayout reads index 0 as the width
         * and index 1 as the height, so the array needs at least two elements.
         */
        default int[] guiScaleMenuDimensions(Object screen) {
            return null;
        }

        default String titleText(Object fontRenderer, String text, float x, float y, int color, boolean shadow,
                boolean center) {
            return text;
        }

        /**
         * The returned directory is used in place of the given one; Bridge checks it neither for
         * null nor for existence.
         */
        default File screenshotDirectory(File directory) {
            return directory;
        }

        /**
         * Bridge calls this only after the caller reports the screenshot as saved.
         */
        default void screenshotWritten(Object image) {
        }

        default boolean screenshotToast(Object component) {
            return false;
        }

        /**
         * Abstract; Bridge.hitColor calls it only for hurt entities and then always with apply set
         * to true, so the false case is never requested from this class.
         */
        FloatBuffer hitColor(FloatBuffer colorBuffer, boolean apply);

        default float soundVolume(float volume, Object soundSystem, Object sound, Object options) {
            return volume;
        }

        /**
         * True makes Bridge.skipParticle report a skip; false is also its answer without a handler
         * or after a failure.
         */
        default boolean skipParticle(Object data) {
            return false;
        }

        default void copyParticle(Object packet, Object world, int typeID, double x, double y, double z,
                double velX, double velY, double velZ, int[] parameters) {
        }

        default float particleScale(float size) {
            return size;
        }

        default void particleStyle(Object particle, boolean apply) {
        }

        default boolean particleCritical(boolean critical, Object world) {
            return critical;
        }

        default float particleEnchantCritical(float value, Object entity) {
            return value;
        }

        default int particlePotionColor(int colour, Object particle) {
            return colour;
        }

        default void meleeAttack(Object player, Object target) {
        }

        default void soundPlayed(Object sound) {
        }

        default boolean potionGlint(boolean hasGlint, Object stack) {
            return hasGlint;
        }

        default void knockbackHurt(Object player) {
        }

        default void knockbackMotionBefore(Object player) {
        }

        default void knockbackMotionAfter(Object player) {
        }

        default void rewindInboundPacket(Object netManager, Object packet) {
        }

        default boolean bypassBlockedServers() {
            return false;
        }

        default void remoteConnecting(Object nat, InetAddress address) {
        }

        default void remoteChannel(Object nat, Object channel) {
        }

        default void textFieldPreview(Object textField) {
        }

        default void cooldownItemUse(Object player, Object itemStack) {
        }

        default float celestialAngle(float original, Object world) {
            return original;
        }

        default double skyHorizon(double original, Object world) {
            return original;
        }

        default void beforeHud() {
        }

        /**
         * Shared by rain and thunder: Bridge.rainStrength passes thunder as false and
         * Bridge.thunderStrength passes true, both through one private dispatcher.
         */
        float weatherStrength(float original, boolean thunder);

        boolean precipitationAllowed(boolean original);

        float precipitationTemperature(float original);

        float precipitationTint(float original, int dim);

        default void snaplookFrameEnd() {
        }

        default void snaplookScreenChanged() {
        }

        /**
         * Void: Bridge.freelookFrame returns the flag it received whatever happens here, so this
         * can act only through side effects.
         */
        void freelookFrame(boolean inGame);

        /**
         * Only a true answer changes the caller's branch; without a handler or after a failure
         * Bridge answers false.
         */
        boolean freelookTurn(Object entity, float percent, float yaw100);

        float freelookYaw(float original);

        float freelookPitch(float original);

        int freelookPerspective(int original);

        /**
         * copyIndex receives the copy count from Bridge.droppedItemPose, which calls this only
         * when that count is above zero.
         */
        default void droppedItemPose(int copyIndex, Object entityItem, double x, double y, double z, float partialTicks,
                Object renderItem) {
        }

        default boolean drawSkinLayer(Object modelRenderer, Object model, Object entity, float scale, int partIndex) {
            return false;
        }

        /**
         * May throw the checked ReflectiveOperationException; Bridge.emotePose catches it like any
         * other Throwable and routes it to onHookError.
         */
        default void emotePose(Object model, Object actor) throws ReflectiveOperationException {
        }

        default void cosmeticLayers(Object modelPlayer, Object entity, float partialTicks) {
        }

        default boolean hideCosmeticCape(Object player) {
            return false;
        }

        default void cosmeticHand(float partialTicks) {
        }

        default void reloadSkinLayers() {
        }

        default boolean drawDroppedItemSprite(Object entityItem, double x, double y, double z, float partialTicks,
                Object renderItem) {
            return false;
        }

        /**
         * Observation only: Bridge.samplePlayerFov returns the multiplier unchanged whatever this
         * does.
         */
        default void samplePlayerFov(float modifier, Object player) {
        }

        default float worldFov(float fov, float partialTicks) {
            return fov;
        }

        default boolean hideContainerBackground(Object container) {
            return false;
        }

        default void updateInventoryLayout(Object inventory) {
        }

        /**
         * Same contract as beginGuiScaleDraw: a non-null Runnable is run by
         * Bridge.endInventoryTooltip, while null means nothing to restore.
         */
        default Runnable beginInventoryTooltip(Object fontRenderer, int[] scale) {
            return null;
        }

        default boolean hidePumpkinOverlay() {
            return false;
        }

        default boolean hidePortalOverlay() {
            return false;
        }

        default boolean hideWaterOverlay() {
            return false;
        }

        default boolean hideInBlockOverlay() {
            return false;
        }

        default float fireOverlayY(float original) {
            return original;
        }

        default float fireOverlayAlpha(float original) {
            return original;
        }

        /**
         * setupFog, updateFogColor and restoreFog are abstract and forwarded independently; Bridge
         * does not track whether setup ran, so it does not enforce that restoreFog follows it.
         */
        void setupFog(Object entityRenderer, float partialTicks);

        void updateFogColor(Object entityRenderer, float partialTicks);

        void restoreFog();

        default void applyMobSize(Object entity) {
        }

        default String nickHiderText(String text) {
            return text;
        }

        default Object nickHiderSkin(Object original, Object playerInfo) {
            return original;
        }

        default String nickHiderSkinType(String original, Object playerInfo) {
            return original;
        }

        /**
         * The result is handed to the caller even when null; only visualFaces and chatView swap a
         * null answer back to the original.
         */
        default List<String> f3LeftLines(List<String> original) {
            return original;
        }

        default List<String> f3RightLines(List<String> original) {
            return original;
        }

        /**
         * Applied only through Bridge.f3ForgeBackground, and only to rows whose exact String
         * instance is in the retained identity set.
         */
        default int f3Background(int original) {
            return original;
        }

        /**
         * Like f3Background, reached only for rows in the retained identity set, via
         * Bridge.f3ForgeText.
         */
        default String f3Text(Object fontRenderer, String text, int x, int y, int color) {
            return text;
        }

        default List<?> availablePacks(List<?> original, Object owner) {
            return original;
        }

        default void drawPackSearch(Object screen) {
        }

        default boolean clickPackSearch(Object screen, int mouseX, int mouseY, int button) {
            return false;
        }

        default boolean typePackSearch(Object screen, char character, int key) {
            return false;
        }

        default int chatBackground(int original) {
            return original;
        }

        default String chatText(Object fontRenderer, String text, float x, float y, int color) {
            return text;
        }

        default float chatOrigin(float y, Object chatGui) {
            return y;
        }

        /**
         * A null from here is turned back into the given chatGui by Bridge.chatView.
         */
        default Object chatView(Object chatGui) {
            return chatGui;
        }

        default float chatScale(float scale, Object chatGui) {
            return scale;
        }

        default void chatLineAdded(Object chatGui, boolean clientSync) {
        }

        default void chatPrinted(Object chatComponent, int chatLineID) {
        }

        default void autoTextActionsChat(Object component) {
        }

        default boolean hideHypixelChat(Object packetPlayInChat, Object chatComponent) {
            return false;
        }

        default boolean hideSkyblockChat(Object chatComponent, int chatLineID) {
            return false;
        }

        default void chatCleared(Object chatGui) {
        }

        default void chatDeleted(Object chatGui, int rootIndexID) {
        }

        default void chatReset(Object chatGui) {
        }

        default void chatScrolled(Object chatGui, int scroll) {
        }

        default boolean replaceScoreboard(Object scoreObjective) {
            return false;
        }

        default boolean replaceBossbar() {
            return false;
        }

        default boolean drawNumericTabPing(int index, int x, int y, Object data) {
            return false;
        }

        default int tabPingWidth(int width, List<?> entries) {
            return width;
        }

        default String hypixelStatsTabName(String original, Object playerInfo) {
            return original;
        }

        default Object tabHeader(Object original) {
            return original;
        }

        default Object tabFooter(Object original) {
            return original;
        }

        default int tabBackground(int original) {
            return original;
        }

        default boolean tabHeads(boolean original) {
            return original;
        }

        default boolean renderScaledTab(Object header, int width, Object entries, Object scoreboard) {
            return false;
        }

        default int badgeTabWidth(String text, int width, Object playerInfo) {
            return width;
        }

        default int badgeTabX(int textureX, int startX, Object data, String text) {
            return textureX;
        }

        default void drawHeadBadge(int w, int h, Object networkPlayerInfo, String text) {
        }

        default String tierTaggerNametag(String original, Object entity) {
            return original;
        }

        default String tierTaggerTab(String original, Object playerInfo) {
            return original;
        }

        default void healthMetadata(Object entityTrackerEntry, List<?> dataWatcher) {
        }

        /**
         * Abstract. Bridge has two entry points for it; the six-argument one also calls
         * unnamedHealth whenever the final answer is false.
         */
        boolean nametagVisible(boolean requireShift, Object entity);

        default void unnamedHealth(Object renderManager, Object entity, double x, double y, double z) {
        }

        boolean hideNametag();

        void applyNametagScale();

        float nametagScale(float scale);

        float nametagAlpha(float alpha);

        /**
         * The colour and position are context only; just the text is returned, and Bridge falls
         * back to the original text after a failure.
         */
        String nametagText(Object fontRenderer, String text, int x, int y, int color, Object entity);

        default boolean hideGlint() {
            return false;
        }

        default int itemGlintColor(int original) {
            return original;
        }

        default void applyArmorGlintColor() {
        }

        default void restoreArmorGlintColor() {
        }

        default float glintScale(float original) {
            return original;
        }

        default long itemGlintTime(long original) {
            return original;
        }

        default float armorGlintSpeed(float original) {
            return original;
        }

        /**
         * A true answer reaches the caller as is; false is also the answer with no handler or
         * after a failure.
         */
        default boolean drawItemTooltip(Object screen, List<String> tooltip, int x, int y, Object font, Object stack) {
            return false;
        }

        default void tooltipMouseInput(Object screen) {
        }

        default int tooltipCreativeWheel(int wheel, Object screen) {
            return wheel;
        }
    }

    /** The installed handler; null until one is published. */
    public static volatile Handler handler;

    /**
     * No instances: every member is static, and the only shared state is the handler field.
     */
    private Bridge() {
    }

    /**
     * Stage 0 of the three hand-debug calls; the item and exit variants below pass 1 and 2 to the
     * same private dispatcher.
     */
    public static void handDebugEntry(final Object renderer, final float partialTicks, final int pass) {
        handDebug(0, renderer, partialTicks, pass);
    }

    public static void handDebugItem(final Object renderer, final float partialTicks, final int pass) {
        handDebug(1, renderer, partialTicks, pass);
    }

    public static void handDebugExit(final Object renderer, final float partialTicks, final int pass) {
        handDebug(2, renderer, partialTicks, pass);
    }

    /**
     * The volatile field is read once into h, so a handler swapped or cleared by another thread
     * between the null check and the call cannot cause a NullPointerException, and a failure is
     * reported to the same handler that raised it. Every hook below follows this pattern.
     */
    private static void handDebug(final int stage, final Object renderer, final float partialTicks, final int pass) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.handDebug(stage, renderer, partialTicks, pass);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /** Notifies the handler of the hand FOV; the value itself is passed through unchanged. */
    public static float handDebugFov(final float degrees) {
        final Handler h = handler;
        if (h == null) return degrees;
        try {
            h.handDebugFov(degrees);
        } catch (Throwable t) {
            report(h, t);
        }
        // Returned on every path, including after a reported failure, so the value never changes
        // here.
        return degrees;
    }

    public static boolean drawItemTooltip(final Object screen, final List<String> mcTooltip, final int mouseX,
            final int mouseY, final Object font, final Object hoveredItem) {
        // false is the answer whenever there is no handler or it fails, matching the interface
        // default.
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.drawItemTooltip(screen, mcTooltip, mouseX, mouseY, font, hoveredItem);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void tooltipMouseInput(final Object screen) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.tooltipMouseInput(screen);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * On failure the unmodified wheel value is returned, the same one the caller would use without
     * a handler.
     */
    public static int tooltipCreativeWheel(final int vanilla, final Object screen) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.tooltipCreativeWheel(vanilla, screen);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * The handler's string is returned even if it is null; only a thrown error falls back to the
     * original text.
     */
    public static String actionBarText(final Object fontRenderer, final String vanilla, final int x,
            final int y, final int color) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.actionBarText(fontRenderer, vanilla, x, y, color);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static String titleText(final Object fontRenderer, final String vanilla, final float x, final float y,
            final int color, final boolean shadow, final boolean subtitle) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.titleText(fontRenderer, vanilla, x, y, color, shadow, subtitle);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * The handler's list replaces the caller's, so it may return a new list or edit and return the
     * one given.
     */
    public static List<String> f3LeftLines(final List<String> vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.f3LeftLines(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * Right-hand counterpart of f3LeftLines with the same replace-or-fallback rule.
     */
    public static List<String> f3RightLines(final List<String> vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.f3RightLines(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * Collects the given rows into an identity set, created on first use, so
     * later calls can recognise exactly these string instances.
     */
    public static java.util.Set<String> f3ForgeRows(final List<String> pipelineRows,
            final java.util.Set<String> retained) {
        // Without a handler no set is built, and an empty batch changes nothing; in both cases the
        // caller's set, possibly null, comes back as is.
        if (handler == null || pipelineRows.isEmpty()) return retained;
        // Identity semantics: the set holds these exact String objects, so another String with the
        // same characters is not a member. For example, if row object r with text "XYZ: 1" was
        // added, a later new String("XYZ: 1") fails contains. The caller must keep the returned
        // set, because a new one is created whenever retained is null.
        final java.util.Set<String> rows = retained != null ? retained
                : Collections.newSetFromMap(new IdentityHashMap<>());
        // Rows are only ever added; nothing in this class removes them, so passing null is how a
        // caller starts again from an empty set.
        rows.addAll(pipelineRows);
        return rows;
    }

    /** Applies the handler's background only to retained rows. */
    public static int f3ForgeBackground(final int vanilla, final java.util.Set<String> retained,
            final String text) {
        final Handler h = handler;
        // Three gates before the handler is asked: a handler exists, a retained set exists, and
        // this exact String instance is in it; failing any of them returns the original background
        // colour.
        if (h == null || retained == null || !retained.contains(text)) return vanilla;
        try {
            return h.f3Background(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /** Styles only retained rows. */
    public static String f3ForgeText(final Object fontRenderer, final String text, final int x, final int y,
            final int colour, final java.util.Set<String> retained) {
        final Handler h = handler;
        // Same identity gate as f3ForgeBackground, so rows that never passed through f3ForgeRows
        // keep their text untouched.
        if (h == null || retained == null || !retained.contains(text)) return text;
        try {
            return h.f3Text(fontRenderer, text, x, y, colour);
        } catch (Throwable t) {
            report(h, t);
            return text;
        }
    }

    /**
     * Any list the handler returns replaces the original, null included.
     */
    public static List<?> availablePacks(final List<?> vanilla, final Object owner) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.availablePacks(vanilla, owner);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void drawPackSearch(final Object parentScreen) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.drawPackSearch(parentScreen);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * Only a true answer changes the caller's outcome; no handler and a failure both give false,
     * as do the typing variant below.
     */
    public static boolean clickPackSearch(final Object parentScreen, final int mouseX, final int mouseY,
            final int mouseButton) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.clickPackSearch(parentScreen, mouseX, mouseY, mouseButton);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean typePackSearch(final Object parentScreen, final char character, final int key) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.typePackSearch(parentScreen, character, key);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * The directory from the handler is returned unchecked, so a null from the handler reaches the
     * caller.
     */
    public static File screenshotDirectory(final File vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.screenshotDirectory(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void screenshotWritten(final boolean saved, final Object image) {
        // Unsaved screenshots are dropped before the handler field is even read.
        if (!saved) return;
        final Handler h = handler;
        if (h != null) {
            try {
                h.screenshotWritten(image);
            } catch (Throwable t) {
                report(h, t);
            }
        }
    }

    public static boolean screenshotToast(final Object message) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.screenshotToast(message);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /** Puts the image on the system clipboard unless the current thread was interrupted. */
    public static void copyScreenshotImage(final BufferedImage image) {
        // The interrupt flag is checked without clearing it, once before and once after the system
        // clipboard is fetched, so an interrupt that arrives during that fetch still prevents the
        // write.
        if (Thread.currentThread().isInterrupted()) return;
        // Unlike the hooks this method has no try block: a failure here, such as the
        // HeadlessException the toolkit throws without a display, reaches the caller and is not
        // reported to the handler.
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (Thread.currentThread().isInterrupted()) return;
        // A null owner means no callback is registered for when another program replaces the
        // clipboard contents.
        clipboard.setContents(new ScreenshotImage(image), null);
    }

    /** Clipboard contents offering a single image. */
    private static final class ScreenshotImage implements Transferable {
        /**
         * Stored by reference from the constructor, so changes made to the image before a paste
         * reads it are what the paste sees.
         */
        private final BufferedImage image;

        ScreenshotImage(final BufferedImage image) {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors() {
            // A new array on each call, so a caller that alters it cannot change the flavors
            // advertised to later requests.
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            // Only imageFlavor matches; DataFlavor.equals answers false for a null argument, so
            // null is rejected rather than throwing.
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
            // Any other flavor gets the UnsupportedFlavorException that the Transferable contract
            // expects.
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }

    public static int chatBackground(final int alpha) {
        final Handler h = handler;
        if (h == null) return alpha;
        try {
            return h.chatBackground(alpha);
        } catch (Throwable t) {
            report(h, t);
            return alpha;
        }
    }

    public static String chatText(final Object fontRenderer, final String text, final float x, final float y,
            final int color) {
        final Handler h = handler;
        if (h == null) return text;
        try {
            return h.chatText(fontRenderer, text, x, y, color);
        } catch (Throwable t) {
            report(h, t);
            return text;
        }
    }

    /**
     * The handler returns the y position to use; chatGui is passed only as context.
     */
    public static float chatOrigin(final float y, final Object chatGui) {
        final Handler h = handler;
        if (h == null) return y;
        try {
            return h.chatOrigin(y, chatGui);
        } catch (Throwable t) {
            report(h, t);
            return y;
        }
    }

    /** The chat instance to use instead of the given one; a null answer keeps the original. */
    public static Object chatView(final Object chatGui) {
        final Handler h = handler;
        if (h == null) return chatGui;
        try {
            final Object view = h.chatView(chatGui);
            // A null answer falls back to chatGui here, unlike most Object hooks in this class,
            // which pass a null result through.
            return view == null ? chatGui : view;
        } catch (Throwable t) {
            report(h, t);
            return chatGui;
        }
    }

    /**
     * A failure keeps the caller's scale, so chat is laid out at the size it would have had
     * without a handler.
     */
    public static float chatScale(final float scale, final Object chatGui) {
        final Handler h = handler;
        if (h == null) return scale;
        try {
            return h.chatScale(scale, chatGui);
        } catch (Throwable t) {
            report(h, t);
            return scale;
        }
    }

    public static void chatLineAdded(final Object chatGui, final boolean stacking) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatLineAdded(chatGui, stacking);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * lineId is forwarded unchanged; Bridge gives no meaning to any particular id.
     */
    public static void chatPrinted(final Object component, final int lineId) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatPrinted(component, lineId);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void autoTextActionsChat(final Object component) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.autoTextActionsChat(component);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean hideHypixelChat(final Object packet, final Object component) {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.hideHypixelChat(packet, component);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * chatCleared, chatDeleted, chatReset and chatScrolled are notifications with no result, so a
     * failure only produces a report and the caller carries on.
     */
    public static void chatCleared(final Object chatGui) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatCleared(chatGui);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void chatDeleted(final Object chatGui, final int lineId) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatDeleted(chatGui, lineId);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void chatReset(final Object chatGui) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatReset(chatGui);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void chatScrolled(final Object chatGui, final int amount) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.chatScrolled(chatGui, amount);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * Only a true answer from the handler hides the line; false is the fallback on every other
     * path.
     */
    public static boolean hideSkyblockChat(final Object component, final int lineId) {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.hideSkyblockChat(component, lineId);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean replaceScoreboard(final Object objective) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.replaceScoreboard(objective);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean styleMenu(final Object button, final int mouseX, final int mouseY, final int width,
            final int height, final int buttonId, final int hovering, final String label) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.styleMenu(button, mouseX, mouseY, width, height, buttonId, hovering, label);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean replaceBossbar() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.replaceBossbar();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean drawNumericTabPing(final int width, final int x, final int y, final Object info) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.drawNumericTabPing(width, x, y, info);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * The width from the handler replaces forgeWidth; the player list is passed only for context
     * and Bridge never reads it.
     */
    public static int tabPingWidth(final int forgeWidth, final List<?> players) {
        final Handler h = handler;
        if (h == null) return forgeWidth;
        try {
            return h.tabPingWidth(forgeWidth, players);
        } catch (Throwable t) {
            report(h, t);
            return forgeWidth;
        }
    }

    public static String hypixelStatsTabName(final String vanillaName, final Object info) {
        final Handler h = handler;
        if (h == null) return vanillaName;
        try {
            return h.hypixelStatsTabName(vanillaName, info);
        } catch (Throwable t) {
            report(h, t);
            return vanillaName;
        }
    }

    /**
     * Header and footer are passed through as plain Objects; unlike visualColor, the handler's
     * result is not type-checked here.
     */
    public static Object tabHeader(final Object header) {
        final Handler h = handler;
        if (h == null) return header;
        try {
            return h.tabHeader(header);
        } catch (Throwable t) {
            report(h, t);
            return header;
        }
    }

    public static Object tabFooter(final Object footer) {
        final Handler h = handler;
        if (h == null) return footer;
        try {
            return h.tabFooter(footer);
        } catch (Throwable t) {
            report(h, t);
            return footer;
        }
    }

    public static int tabBackground(final int colour) {
        final Handler h = handler;
        if (h == null) return colour;
        try {
            return h.tabBackground(colour);
        } catch (Throwable t) {
            report(h, t);
            return colour;
        }
    }

    /**
     * The handler's boolean replaces showHeads outright, so it can turn heads on as well as off.
     */
    public static boolean tabHeads(final boolean showHeads) {
        final Handler h = handler;
        if (h == null) return showHeads;
        try {
            return h.tabHeads(showHeads);
        } catch (Throwable t) {
            report(h, t);
            return showHeads;
        }
    }

    /** On a handler failure this reports the tab as not drawn. */
    public static boolean renderScaledTab(final Object fontRenderer, final int start, final Object network,
            final Object objective) {
        final Handler h = handler;
        // No handler and a failure both mean false.
        if (h == null) return false;
        try {
            return h.renderScaledTab(fontRenderer, start, network, objective);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * The replay hooks that follow are plain forwarders: the void ones do nothing without a
     * handler, and the boolean ones answer false.
     */
    public static void replayScreenDraw(final Object screen, final int mouseX, final int mouseY, final int width,
            final int height, final float partialTicks) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenDraw(screen, mouseX, mouseY, width, height, partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayScreenMouseClicked(final Object screen, final int mouseX, final int mouseY,
            final int button) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenMouseClicked(screen, mouseX, mouseY, button);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayScreenMouseReleased(final Object screen, final int mouseX, final int mouseY,
            final int button) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenMouseReleased(screen, mouseX, mouseY, button);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayScreenMouseInput(final Object screen, final int width, final int height) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenMouseInput(screen, width, height);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayScreenKeyTyped(final Object screen, final char character, final int keyCode) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenKeyTyped(screen, character, keyCode);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayScreenClosed(final Object screen) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayScreenClosed(screen);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean skipReplayWorldTick(final Object world) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.skipReplayWorldTick(world);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean replayMenuClick(final Object button) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.replayMenuClick(button);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean replayViewerHideHud() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.replayViewerHideHud();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void replayFrame(final Object context, final Object buffer) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayFrame(context, buffer);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void replayLocalPacket(final Object manager, final Object packet) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.replayLocalPacket(manager, packet);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * The width from the handler replaces the given one; the text and player info are only passed
     * along.
     */
    public static int badgeTabWidth(final String text, final int width, final Object info) {
        final Handler h = handler;
        if (h == null) return width;
        try {
            return h.badgeTabWidth(text, width, info);
        } catch (Throwable t) {
            report(h, t);
            return width;
        }
    }

    public static int badgeTabX(final int x, final int y, final Object info, final String text) {
        final Handler h = handler;
        if (h == null) return x;
        try {
            return h.badgeTabX(x, y, info, text);
        } catch (Throwable t) {
            report(h, t);
            return x;
        }
    }

    public static void drawHeadBadge(final int left, final int top, final Object entityPlayer, final String text) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.drawHeadBadge(left, top, entityPlayer, text);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static String tierTaggerNametag(final String vanillaText, final Object entityPlayer) {
        final Handler h = handler;
        if (h == null) return vanillaText;
        try {
            return h.tierTaggerNametag(vanillaText, entityPlayer);
        } catch (Throwable t) {
            report(h, t);
            return vanillaText;
        }
    }

    public static String tierTaggerTab(final String vanillaText, final Object info) {
        final Handler h = handler;
        if (h == null) return vanillaText;
        try {
            return h.tierTaggerTab(vanillaText, info);
        } catch (Throwable t) {
            report(h, t);
            return vanillaText;
        }
    }

    public static void healthMetadata(final Object entityTrackerEntry, final List<?> dataWatcher) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.healthMetadata(entityTrackerEntry, dataWatcher);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * Used on its own and as the first step of the six-argument overload below.
     */
    public static boolean nametagVisible(final boolean vanilla, final Object entity) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.nametagVisible(vanilla, entity);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /** When the nametag ends up hidden, the handler may still draw health for the unnamed entity. */
    public static boolean nametagVisible(final boolean vanilla, final Object entity, final Object renderManager,
            final double x, final double y, final double z) {
        // Visibility is settled first, with its own fallback, before any health drawing is
        // considered.
        final boolean visible = nametagVisible(vanilla, entity);
        final Handler h = handler;
        // unnamedHealth runs only for a hidden nametag; a failed visibility call that fell back to
        // a false vanilla value also reaches it.
        if (!visible && h != null) {
            try {
                h.unnamedHealth(renderManager, entity, x, y, z);
            } catch (Throwable t) {
                report(h, t);
            }
        }
        // The visibility answer is returned unchanged even when unnamedHealth fails.
        return visible;
    }

    public static boolean hideNametag() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hideNametag();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void applyNametagScale() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.applyNametagScale();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * The handler's float is returned unchecked; any clamping of scale or alpha is left to the
     * handler.
     */
    public static float nametagScale(final float vanillaScale) {
        final Handler h = handler;
        if (h == null) return vanillaScale;
        try {
            return h.nametagScale(vanillaScale);
        } catch (Throwable t) {
            report(h, t);
            return vanillaScale;
        }
    }

    public static float nametagAlpha(final float vanillaAlpha) {
        final Handler h = handler;
        if (h == null) return vanillaAlpha;
        try {
            return h.nametagAlpha(vanillaAlpha);
        } catch (Throwable t) {
            report(h, t);
            return vanillaAlpha;
        }
    }

    public static String nametagText(final Object fontRenderer, final String vanillaText, final int x, final int y,
            final int vanillaColor, final Object entity) {
        final Handler h = handler;
        if (h == null) return vanillaText;
        try {
            return h.nametagText(fontRenderer, vanillaText, x, y, vanillaColor, entity);
        } catch (Throwable t) {
            report(h, t);
            return vanillaText;
        }
    }

    public static boolean hideGlint() {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.hideGlint();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * The int colour is passed through as is; Bridge does not interpret its channels.
     */
    public static int itemGlintColor(final int vanillaColor) {
        final Handler h = handler;
        if (h == null) {
            return vanillaColor;
        }
        try {
            return h.itemGlintColor(vanillaColor);
        } catch (Throwable t) {
            report(h, t);
            return vanillaColor;
        }
    }

    /**
     * applyArmorGlintColor and restoreArmorGlintColor are separate forwarders; nothing here pairs
     * them or records whether apply ran.
     */
    public static void applyArmorGlintColor() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.applyArmorGlintColor();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void restoreArmorGlintColor() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.restoreArmorGlintColor();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static float glintScale(final float vanillaScale) {
        final Handler h = handler;
        if (h == null) return vanillaScale;
        try {
            return h.glintScale(vanillaScale);
        } catch (Throwable t) {
            report(h, t);
            return vanillaScale;
        }
    }

    /**
     * A long is used in both directions, so large time values are not narrowed here.
     */
    public static long itemGlintTime(final long vanillaTime) {
        final Handler h = handler;
        if (h == null) return vanillaTime;
        try {
            return h.itemGlintTime(vanillaTime);
        } catch (Throwable t) {
            report(h, t);
            return vanillaTime;
        }
    }

    public static float armorGlintSpeed(final float vanillaSpeed) {
        final Handler h = handler;
        if (h == null) return vanillaSpeed;
        try {
            return h.armorGlintSpeed(vanillaSpeed);
        } catch (Throwable t) {
            report(h, t);
            return vanillaSpeed;
        }
    }

    public static void visualBeforeSave() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.visualBeforeSave();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static int visualLight(final int light, final Object blockState) {
        final Handler h = handler;
        if (h == null) return light;
        try {
            return h.visualLight(light, blockState);
        } catch (Throwable t) {
            report(h, t);
            return light;
        }
    }

    /** A null answer from the handler keeps the original faces. */
    public static List<?> visualFaces(final List<?> faces, final Object structure, final Object entityState,
            final Object posMatrix, final Object translucent) {
        final Handler h = handler;
        if (h == null) return faces;
        try {
            final List<?> out = h.visualFaces(faces, structure, entityState, posMatrix, translucent);
            // Any non-null list, including an empty one, replaces the faces.
            return out == null ? faces : out;
        } catch (Throwable t) {
            report(h, t);
            return faces;
        }
    }

    public static Object visualColor(final Object color, final Object containerOrClient,
            final boolean forInventory) {
        final Handler h = handler;
        if (h == null) return color;
        try {
            // Example: if color is an instance of some class C, a returned C or subclass of C is
            // used, while a null or an object of another type is dropped because isInstance
            // rejects it. When color is null, only a null result is identical, so the answer stays
            // null.
            final Object out = h.visualColor(color, containerOrClient, forInventory);
            // Only the same object or an instance of the original's class may replace it.
            return out == color || color != null && color.getClass().isInstance(out) ? out : color;
        } catch (Throwable t) {
            report(h, t);
            return color;
        }
    }

    public static void visualAtlas(final Object texture, final Object sprites) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.visualAtlas(texture, sprites);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean visualAnimate(final Object sprite) {
        final Handler h = handler;
        // Unlike most boolean hooks the neutral answer is true, both with no handler and after a
        // failure.
        if (h == null) return true;
        try {
            return h.visualAnimate(sprite);
        } catch (Throwable t) {
            report(h, t);
            return true;
        }
    }

    public static boolean visualAdmit(final Object emitter) {
        final Handler h = handler;
        // Same true fallback as visualAnimate.
        if (h == null) return true;
        try {
            return h.visualAdmit(emitter);
        } catch (Throwable t) {
            report(h, t);
            return true;
        }
    }

    public static String nickHiderText(final String text) {
        final Handler h = handler;
        if (h == null) return text;
        try {
            return h.nickHiderText(text);
        } catch (Throwable t) {
            report(h, t);
            return text;
        }
    }

    public static Object nickHiderSkin(final Object texture, final Object info) {
        final Handler h = handler;
        if (h == null) return texture;
        try {
            return h.nickHiderSkin(texture, info);
        } catch (Throwable t) {
            report(h, t);
            return texture;
        }
    }

    public static String nickHiderSkinType(final String type, final Object info) {
        final Handler h = handler;
        if (h == null) return type;
        try {
            return h.nickHiderSkinType(type, info);
        } catch (Throwable t) {
            report(h, t);
            return type;
        }
    }

    public static boolean hideContainerBackground(final Object container) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hideContainerBackground(container);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void updateInventoryLayout(final Object inventoryEffectRenderer) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.updateInventoryLayout(inventoryEffectRenderer);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /** Returns the action that undoes the tooltip setup, or null; pass it to {@link #endInventoryTooltip}. */
    public static Runnable beginInventoryTooltip(final Object fontRenderer, final int[] restoredMouse) {
        // Pair with endInventoryTooltip; a null result, whether from no handler, the handler
        // itself or a failure, makes that end call a no-op.
        final Handler h = handler;
        if (h == null) return null;
        try {
            return h.beginInventoryTooltip(fontRenderer, restoredMouse);
        } catch (Throwable t) {
            report(h, t);
            return null;
        }
    }

    public static void endInventoryTooltip(final Runnable restore) {
        // The handler is read before the restore runs, so an error goes to the handler present at
        // that moment; with none installed the error is dropped, yet the restore still runs.
        final Handler h = handler;
        if (restore == null) return;
        try {
            restore.run();
        } catch (Throwable t) {
            if (h != null) report(h, t);
        }
    }

    /**
     * The overlay hide hooks answer false whenever in doubt, so each overlay is still drawn unless
     * a handler explicitly says true.
     */
    public static boolean hidePumpkinOverlay() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hidePumpkinOverlay();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean hidePortalOverlay() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hidePortalOverlay();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean hideWaterOverlay() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hideWaterOverlay();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean hideInBlockOverlay() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.hideInBlockOverlay();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * fireOverlayAlpha and fireOverlayY each fall back to the caller's value on their own, so a
     * failure in one does not disturb the other.
     */
    public static float fireOverlayAlpha(final float alpha) {
        final Handler h = handler;
        if (h == null) return alpha;
        try {
            return h.fireOverlayAlpha(alpha);
        } catch (Throwable t) {
            report(h, t);
            return alpha;
        }
    }

    public static float fireOverlayY(final float y) {
        final Handler h = handler;
        if (h == null) return y;
        try {
            return h.fireOverlayY(y);
        } catch (Throwable t) {
            report(h, t);
            return y;
        }
    }

    /** Returns the action that undoes the scale setup, or null; pass it to {@link #endGuiScaleDraw}. */
    public static Runnable beginGuiScaleDraw(final Object fontRenderer, final boolean chatScale) {
        // Pair with endGuiScaleDraw; a null result makes that end call do nothing.
        final Handler h = handler;
        if (h == null) return null;
        try {
            return h.beginGuiScaleDraw(fontRenderer, chatScale);
        } catch (Throwable t) {
            report(h, t);
            return null;
        }
    }

    public static void endGuiScaleDraw(final Runnable transform) {
        if (transform == null) return;
        try {
            transform.run();
        } catch (Throwable t) {
            // Here the handler is read only after a failure, so the report goes to whichever
            // handler is installed when the undo throws, which may differ from the one that
            // produced the Runnable; with none installed the error is dropped.
            final Handler h = handler;
            if (h != null) report(h, t);
        }
    }

    public static int guiScale(final int scale) {
        final Handler h = handler;
        if (h == null) return scale;
        try {
            return h.guiScale(scale);
        } catch (Throwable t) {
            report(h, t);
            return scale;
        }
    }

    /**
     * The menu entry passes true and the chat entry passes false to the shared dispatcher below.
     */
    public static Object guiScaleMenuMouse(final Object resolution) {
        return guiScaleMouseResolution(resolution, true);
    }

    public static Object guiScaleChatMouse(final Object resolution) {
        return guiScaleMouseResolution(resolution, false);
    }

    private static Object guiScaleMouseResolution(final Object resolution, final boolean menu) {
        final Handler h = handler;
        if (h == null) return resolution;
        try {
            return h.guiScaleMouseResolution(resolution, !menu);
        } catch (Throwable t) {
            report(h, t);
            return resolution;
        }
    }

    // Width is packed into the high 32 bits, height into the low 32 bits.
    public static long guiScaleLayout(final Object screen, final int width, final int height) {
        // Start from the caller's size, so no handler, a null array or an early failure all return
        // it unchanged.
        int layoutWidth = width;
        int layoutHeight = height;
        final Handler h = handler;
        if (h != null) {
            try {
                final int[] dimensions = h.guiScaleMenuDimensions(screen);
                // If the array has only one element, the width is replaced and reading index 1
                // throws; that is reported and the original height stays, so the result mixes both
                // sources.
                if (dimensions != null) {
                    layoutWidth = dimensions[0];
                    layoutHeight = dimensions[1];
                }
            } catch (Throwable t) {
                report(h, t);
            }
        }
        // Example: width 854 and height 480 give (854L << 32) | 480, that is 0x00000356_000001E0.
        // The 0xffffffffL mask stops a negative height from sign-extending over the width bits:
        // height -1 contributes 0xFFFFFFFF and leaves the top half alone. A caller recovers the
        // width with (int) (v >> 32) and the height with (int) v.
        return ((long) layoutWidth << 32) | (layoutHeight & 0xffffffffL);
    }

    public static FloatBuffer hitColor(final FloatBuffer vanilla, final boolean hurt) {
        final Handler h = handler;
        // Not hurt: the buffer is returned without reading the handler; hurt: the handler is
        // always asked with apply set to true.
        if (!hurt || h == null) return vanilla;
        try {
            return h.hitColor(vanilla, true);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static float soundVolume(final float vanilla, final Object soundSystem, final Object sound,
            final Object options) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.soundVolume(vanilla, soundSystem, sound, options);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static boolean skipParticle(final Object vanilla) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.skipParticle(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * The ten values are forwarded in order; parameters is the caller's array reference, so a
     * handler that edits its elements changes the caller's array.
     */
    public static void copyParticle(final Object packet, final Object world, final int typeID, final double x,
            final double y, final double z, final double velX, final double velY, final double velZ,
            final int[] parameters) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.copyParticle(packet, world, typeID, x, y, z, velX, velY, velZ, parameters);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static float particleScale(final float vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.particleScale(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void particleStyle(final Object particle, final boolean colourOnly) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.particleStyle(particle, colourOnly);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean particleCritical(final boolean vanilla, final Object world) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.particleCritical(vanilla, world);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static float particleEnchantCritical(final float vanilla, final Object entity) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.particleEnchantCritical(vanilla, entity);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static int particlePotionColor(final int vanilla, final Object effect) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.particlePotionColor(vanilla, effect);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void meleeAttack(final Object attacker, final Object target) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.meleeAttack(attacker, target);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void soundPlayed(final Object sound) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.soundPlayed(sound);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean potionGlint(final boolean vanilla, final Object stack) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.potionGlint(vanilla, stack);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * knockbackHurt, knockbackMotionBefore and knockbackMotionAfter are independent forwarders; no
     * ordering between them is enforced here.
     */
    public static void knockbackHurt(final Object player) {
        final Handler h = handler;
        if (h != null) {
            try {
                h.knockbackHurt(player);
            } catch (Throwable t) {
                report(h, t);
            }
        }
    }

    public static void knockbackMotionBefore(final Object player) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.knockbackMotionBefore(player);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void knockbackMotionAfter(final Object player) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.knockbackMotionAfter(player);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void minimapDirty(final int minX, final int minZ, final int maxX, final int maxZ) {
        final Handler h = handler;
        if (h != null) {
            try {
                h.minimapDirty(minX, minZ, maxX, maxZ);
            } catch (Throwable t) {
                report(h, t);
            }
        }
    }

    /**
     * Void, so the handler can only observe the packet; the caller's handling is unaffected by any
     * result.
     */
    public static void rewindInboundPacket(final Object netManager, final Object packet) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.rewindInboundPacket(netManager, packet);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    // Unlike the other hooks, these three let handler exceptions propagate to the caller.
    public static boolean bypassBlockedServers() {
        final Handler h = handler;
        // With no handler the && stops before any call and the answer is false.
        return h != null && h.bypassBlockedServers();
    }

    public static void remoteConnecting(final Object holePuncher, final InetAddress address) {
        final Handler h = handler;
        if (h == null) return;
        h.remoteConnecting(holePuncher, address);
    }

    public static void remoteChannel(final Object holePuncher, final Object channel) {
        final Handler h = handler;
        if (h == null) return;
        h.remoteChannel(holePuncher, channel);
    }

    public static void textFieldPreview(final Object textField) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.textFieldPreview(textField);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void cooldownItemUse(final Object player, final Object held) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.cooldownItemUse(player, held);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static float celestialAngle(final float vanilla, final Object world) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.celestialAngle(vanilla, world);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static double skyHorizon(final double vanilla, final Object world) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.skyHorizon(vanilla, world);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void beforeHud() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.beforeHud();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static float rainStrength(final float vanilla) {
        return weatherStrength(vanilla, false);
    }

    public static float thunderStrength(final float vanilla) {
        return weatherStrength(vanilla, true);
    }

    private static float weatherStrength(final float vanilla, final boolean thunder) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.weatherStrength(vanilla, thunder);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static boolean precipitationAllowed(final boolean vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.precipitationAllowed(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static float precipitationTemperature(final float vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.precipitationTemperature(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * dim is only forwarded; Bridge attaches no meaning to its value.
     */
    public static float precipitationTint(final float vanilla, final int dim) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.precipitationTint(vanilla, dim);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * snaplookFrameEnd and snaplookScreenChanged are notifications with no result; an error is
     * reported and control returns to the caller normally.
     */
    public static void snaplookFrameEnd() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.snaplookFrameEnd();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void snaplookScreenChanged() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.snaplookScreenChanged();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean freelookFrame(final boolean canControl) {
        final Handler h = handler;
        if (h == null) return canControl;
        try {
            h.freelookFrame(canControl);
            // The handler acts only through side effects; the given flag is returned on every
            // path, so this hook cannot change canControl.
            return canControl;
        } catch (Throwable t) {
            report(h, t);
            return canControl;
        }
    }

    public static boolean freelookTurn(final Object entity, final float percent, final float yaw100) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.freelookTurn(entity, percent, yaw100);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /**
     * Yaw and pitch are asked separately, each with its own fallback, so a failure in one does not
     * affect the other.
     */
    public static float freelookYaw(final float vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.freelookYaw(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static float freelookPitch(final float vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.freelookPitch(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /**
     * An int perspective mode in and out; after a failure the caller keeps its own mode.
     */
    public static int freelookPerspective(final int vanilla) {
        final Handler h = handler;
        if (h == null) return vanilla;
        try {
            return h.freelookPerspective(vanilla);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    /** Lets the handler pose the copies when there are any; the count is returned unchanged. */
    public static int droppedItemPose(final int copies, final Object entityItem, final double x,
            final double y, final double z, final float partialTicks, final Object renderItem) {
        final Handler h = handler;
        // Zero or negative counts skip the handler. Example: copies 0 returns 0 without a call,
        // while copies 3 calls the handler with 3 and still returns 3.
        if (copies <= 0 || h == null) return copies;
        try {
            h.droppedItemPose(copies, entityItem, x, y, z, partialTicks, renderItem);
        } catch (Throwable t) {
            report(h, t);
        }
        return copies;
    }

    public static void applyMobSize(final Object entity) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.applyMobSize(entity);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean drawSkinLayer(final Object renderItem, final Object model, final Object entity,
            final float scale, final int partIndex) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.drawSkinLayer(renderItem, model, entity, scale, partIndex);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void emotePose(final Object model, final Object actor) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.emotePose(model, actor);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void cosmeticLayers(final Object renderItem, final Object entity, final float partialTicks) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.cosmeticLayers(renderItem, entity, partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * false keeps the cape shown; it is also the answer with no handler or after a failure.
     */
    public static boolean hideCosmeticCape(final Object entity) {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.hideCosmeticCape(entity);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void cosmeticHand(final float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.cosmeticHand(partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void reloadSkinLayers() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.reloadSkinLayers();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean drawDroppedItemSprite(final Object entityItem, final double x, final double y,
            final double z, final float partialTicks, final Object renderItem) {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.drawDroppedItemSprite(entityItem, x, y, z, partialTicks, renderItem);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    /** Lets the handler observe the FOV multiplier; the value is returned unchanged. */
    public static float samplePlayerFov(final float multiplier, final Object player) {
        final Handler h = handler;
        if (h == null) return multiplier;
        try {
            h.samplePlayerFov(multiplier, player);
        } catch (Throwable t) {
            report(h, t);
        }
        return multiplier;
    }

    public static float worldFov(final float vanilla, final float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return vanilla;
        }
        try {
            return h.worldFov(vanilla, partialTicks);
        } catch (Throwable t) {
            report(h, t);
            return vanilla;
        }
    }

    public static void setupFog(final Object entityRenderer, final float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.setupFog(entityRenderer, partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * updateFogColor is abstract in Handler, so it runs for every installed handler.
     */
    public static void updateFogColor(final Object entityRenderer, final float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.updateFogColor(entityRenderer, partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void restoreFog() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.restoreFog();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void tick() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.onTick();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * A no-op by default in Handler; a failure is reported and control returns to the caller
     * normally.
     */
    public static void saveBeforeQuit() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.saveBeforeQuit();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void mouseEvent(boolean hasEvent) {
        final Handler h = handler;
        // hasEvent false returns before anything else, so onMouseEvent runs only when the caller
        // reports an event.
        if (!hasEvent || h == null) {
            return;
        }
        try {
            h.onMouseEvent();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void keyboardEvent(boolean hasEvent) {
        final Handler h = handler;
        if (!hasEvent || h == null) {
            return;
        }
        try {
            h.onKeyboardEvent();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void renderHud(float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.renderHud(partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * The screen forwarders are abstract in Handler and return nothing; after a reported failure
     * control returns as if the handler had done nothing.
     */
    public static void drawScreen(Object screen, int mouseX, int mouseY, int width, int height, float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.drawScreen(screen, mouseX, mouseY, width, height, partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void mouseClicked(Object screen, int mouseX, int mouseY, int mouseButton) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.mouseClicked(screen, mouseX, mouseY, mouseButton);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void mouseReleased(Object screen, int mouseX, int mouseY, int state) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.mouseReleased(screen, mouseX, mouseY, state);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void mouseInput(Object screen, int mouseX, int mouseY) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.mouseInput(screen, mouseX, mouseY);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void keyTyped(Object screen, char typedChar, int keyCode) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.keyTyped(screen, typedChar, keyCode);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void screenClosed(Object screen) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.screenClosed(screen);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean crosshair(boolean rendered) {
        final Handler h = handler;
        if (h == null) {
            return rendered;
        }
        try {
            return h.crosshair(rendered);
        } catch (Throwable t) {
            report(h, t);
            return rendered;
        }
    }

    public static boolean removeMarkerAtTarget() {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.removeMarkerAtTarget();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void renderWorld(float partialTicks) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.renderWorld(partialTicks);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void worldEditPayload(final Object netHandler, final Object packet) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.worldEditPayload(netHandler, packet);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static float fieldOfView(float modified, boolean changingFov) {
        final Handler h = handler;
        if (h == null) {
            return modified;
        }
        try {
            return h.fieldOfView(modified, changingFov);
        } catch (Throwable t) {
            report(h, t);
            return modified;
        }
    }

    /**
     * rawMouse, rawMouseGrab, rawControlsInit and rawControlsClick default to no-ops in Handler,
     * so these calls cost only the dispatch unless overridden.
     */
    public static void rawMouse(final Object mouseHelper) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.rawMouse(mouseHelper);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void rawMouseGrab() {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.rawMouseGrab();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void rawControlsInit(final Object controls) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.rawControlsInit(controls);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void rawControlsClick(final Object controls) {
        final Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.rawControlsClick(controls);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static int mouseWheel(int dWheel) {
        final Handler h = handler;
        if (h == null) {
            return dWheel;
        }
        try {
            return h.mouseWheel(dWheel);
        } catch (Throwable t) {
            report(h, t);
            return dWheel;
        }
    }

    public static float mouseSensitivity(float sensitivity) {
        final Handler h = handler;
        if (h == null) {
            return sensitivity;
        }
        try {
            return h.mouseSensitivity(sensitivity);
        } catch (Throwable t) {
            report(h, t);
            return sensitivity;
        }
    }

    /**
     * false is the fallback on every path except a true answer from the handler.
     */
    public static boolean skipHurtCamera() {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        try {
            return h.skipHurtCamera();
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static float cameraEyeHeight(float original) {
        final Handler h = handler;
        if (h == null) {
            return original;
        }
        try {
            return h.cameraEyeHeight(original);
        } catch (Throwable t) {
            report(h, t);
            return original;
        }
    }

    /** The handler is only asked when both the swing and the equip lowering are zero. */
    public static float itemSwing(float modified, Object renderer, float partialTicks, float equipLowering) {
        // Example: modified 0.0 with equipLowering 0.0 asks the handler; modified 0.0 with
        // equipLowering 0.5, or modified 0.3 with any lowering, returns modified untouched. The
        // comparisons are exact, so -0.0F counts as zero while a tiny value like 1e-7F does not.
        return modified == 0.0F && equipLowering == 0.0F ? itemSwing(modified, renderer, partialTicks) : modified;
    }

    /**
     * Asks the handler unconditionally; callers that need the zero gate use the four-argument
     * overload above.
     */
    public static float itemSwing(float modified, Object renderer, float partialTicks) {
        final Handler h = handler;
        if (h == null) return modified;
        try {
            return h.itemSwing(modified, renderer, partialTicks);
        } catch (Throwable t) {
            report(h, t);
            return modified;
        }
    }

    public static void rodPose(final Object renderer) {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.rodPose(renderer);
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * oldBowPose and oldFoodPose return the handler's flag; with no handler or after a failure
     * both report false.
     */
    public static boolean oldBowPose(Object renderer, float partialTicks) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.oldBowPose(renderer, partialTicks);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static boolean oldFoodPose(Object renderer, float partialTicks) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.oldFoodPose(renderer, partialTicks);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    public static void heldItemOffset() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.heldItemOffset();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void heldItemPose() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.heldItemPose();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    /**
     * heldMapPose and restoreHeldMapPose are separate forwarders; this class keeps no record of
     * whether the pose was applied, so pairing them is left to the caller.
     */
    public static void heldMapPose() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.heldMapPose();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static void restoreHeldMapPose() {
        final Handler h = handler;
        if (h == null) return;
        try {
            h.restoreHeldMapPose();
        } catch (Throwable t) {
            report(h, t);
        }
    }

    public static boolean armorTint(boolean original) {
        final Handler h = handler;
        if (h == null) return original;
        try {
            return h.armorTint(original);
        } catch (Throwable t) {
            report(h, t);
            return original;
        }
    }

    public static boolean drawBlockOverlay(Object player, Object objectMouseOver, int subID, float partialTicks) {
        final Handler h = handler;
        if (h == null) return false;
        try {
            return h.drawBlockOverlay(player, objectMouseOver, subID, partialTicks);
        } catch (Throwable t) {
            report(h, t);
            return false;
        }
    }

    private static void report(Handler h, Throwable t) {
        try {
            // Callers pass in their local copy of the handler instead of re-reading the field, so
            // errors normally reach the handler that raised them.
            h.onHookError(t);
        } catch (Throwable ignored) {
            // The error report itself must never throw into the caller.
        }
    }
}
