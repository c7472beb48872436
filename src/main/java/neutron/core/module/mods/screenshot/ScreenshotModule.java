/*
 * Adds three optional screenshot behaviours, each driven by a boolean setting: saving into a
 * folder per date, copying each written image to the clipboard on a background thread, and
 * replacing the success chat message with a short HUD toast. The caller asks directory for the
 * target folder, passes the finished image to written, and offers the chat message to replaceChat.
 * A true return from replaceChat arms the toast, which onRenderHud draws until three seconds have
 * passed. onDisable hides the toast and stops the clipboard thread; written builds a new one on
 * its next use.
 */
package neutron.core.module.mods.screenshot;

import java.awt.AWTError;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.Renderer;

/**
 * Screenshot extras: a toast instead of the chat message, daily folders and automatic clipboard copy.
 */
public final class ScreenshotModule extends Module {
    private static final long TOAST_DURATION = TimeUnit.SECONDS.toNanos(3);
    private static final String TOAST_TEXT = "Screenshot saved";

    private final NumberSetting boxWidth = register(new NumberSetting("Background Width", 64, 320, 1, 144));
    private final BoolSetting copyAutomatically = register(new BoolSetting("Copy Automatically", false));
    private final BoolSetting toastInsteadOfChat = register(new BoolSetting("Toast Instead of Chat", false));
    private final BoolSetting dailyFolders      = register(new BoolSetting("Daily Folders", false));
    private final RenderAccess.ScreenshotToast toastAccess;

    private long toastStarted;
    private boolean toastVisible;
    private ThreadPoolExecutor clipboardWorker;

    public ScreenshotModule(GameAccess game, RenderAccess.ScreenshotToast toastAccess) {
        super(game, "Screenshot", "Copy screenshots, show a save toast, or organize saves by date.", Category.MISC);
        this.toastAccess = toastAccess;
    }

    /**
     * The date is read from LocalDate.now() on every call, so a save made after midnight goes into
     * the new day's folder.
     */
    public File directory(File vanilla) { return dailyFolders.isOn() ? dailyDirectory(vanilla, LocalDate.now()) : vanilla; }

    // Creates (if needed) and returns vanilla/<yyyy-MM-dd>
    // If the OS refuses to create it (read-only media, permissions etc) we silently fall back to the vanilla dir.

    static File dailyDirectory(File screenshots, LocalDate date) {
        File daily = new File(screenshots, date.toString());
        // mkdirs returns false when the folder already exists, so isDirectory covers every save
        // after the first of the day; if a plain file already has that name, both checks fail and
        // the base folder is used.
        try { if (daily.mkdirs() || daily.isDirectory()) return daily; }
        catch (SecurityException ignored) { }
        return screenshots;
    }

    // Copies the written screenshot to the clipboard on a single daemon worker; only the newest pending copy is kept.
    public void written(Object image) {
        if (!copyAutomatically.isOn() || !(image instanceof BufferedImage)) return;
        if (clipboardWorker == null) {
            // Core size 0, maximum 1 and a one-slot queue mean at most one copy runs and one
            // waits; a third request makes DiscardOldestPolicy drop the waiting one. The idle
            // thread exits after one second.
            clipboardWorker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), task -> {
                Thread thread = new Thread(task, "Neutron Screenshot Clipboard");
                thread.setDaemon(true);
                // A new thread inherits its creator's context class loader; clearing it keeps the
                // worker from referencing that loader.
                thread.setContextClassLoader(null);
                return thread;
            }, new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
        }
        // The cast relies on the instanceof check above, which returns early for any other type.
        clipboardWorker.execute(() -> copyImage((BufferedImage) image));
    }

    private static void copyImage(BufferedImage image) {
        try {
            Bridge.copyScreenshotImage(image);
        } catch (RuntimeException | java.awt.AWTError | LinkageError ignored) {
            // Clipboard unavailable in a headless/restricted jvm.
        }
    }

    public boolean replaceChat(Object message) {
        // Any one of these conditions returns false, which leaves the normal chat message in
        // place.
        if (!toastInsteadOfChat.isOn() || toastAccess == null || !game.isInWorld() || game.isClickGuiOpen() || toastAccess.guiHidden() || !toastAccess.isSuccess(message)) return false;
        toastStarted = System.nanoTime();
        toastVisible = true;
        return true;
    }

    @Override
    public void onRenderHud(Renderer renderer, int width, int height, float partialTicks) {
        if (!toastVisible) return;
        // Turning the setting off also ends a toast that is already showing, on the next frame.
        if (!toastInsteadOfChat.isOn() || System.nanoTime() - toastStarted >= TOAST_DURATION) { toastVisible = false; return; }
        // With a 1920-pixel width and the default 144, x = 1920 - 144 - 10 = 1766; on a screen
        // narrower than the box plus 10, x is clamped to 0.
        int toastWidth = boxWidth.get().intValue(), x = Math.max(0, width - toastWidth - 10), y = 10;
        renderer.rounded(x, y, toastWidth, renderer.caption.drawHeight + 12, 6, 0xB8101010);
        renderer.text(renderer.caption, renderer.caption.ellipsis(TOAST_TEXT, toastWidth - 24), x + 12, y + 6, 0xFFFFFFFF);
    }

    /**
     * shutdownNow interrupts a copy in progress and drops a queued one; clearing the field lets
     * written create a fresh executor after the module is enabled again.
     */
    @Override protected void onDisable() { toastVisible = false; if (clipboardWorker != null) { clipboardWorker.shutdownNow(); clipboardWorker = null; } }
}
