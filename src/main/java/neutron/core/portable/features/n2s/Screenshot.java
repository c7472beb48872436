/*
 * Registers itself as the screenshot access's policy while enabled and answers three questions:
 * where to save, whether to copy, and whether to replace the success message. The answer to the
 * last also arms the toast that hud draws for three seconds. Settings are read by name on each
 * call, except Daily Folders. configure caches Daily Folders in a volatile field, so any thread
 * calling directory sees the latest value.
 */
package neutron.core.portable.features.n2s;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.ScreenshotAccess;

final class Screenshot extends Feature implements ScreenshotAccess.Policy {
    private final ScreenshotAccess access;
    private final GameAccess game;
    private static final long TOAST_DURATION = TimeUnit.SECONDS.toNanos(3);
    private static final String TOAST_TEXT = "Screenshot saved";
    private volatile boolean dailyFolders;
    private long toastStarted;
    private boolean toastVisible;

    Screenshot(GameAccess game, ScreenshotAccess access) {
        super("Screenshot", ScreenshotAccess.class);
        this.access = access;
        this.game = game;
        define("Background Width", 144);
        define("Copy Automatically", false);
        define("Toast Instead of Chat", false);
        define("Daily Folders", false);
    }

    @Override
    public boolean settingVisible(String name) {
        // With no access, every setting is hidden; settings other than the two named here, such as
        // Background Width, follow toastAvailable.
        if (access == null) return false;
        if ("Daily Folders".equals(name)) return true;
        if ("Copy Automatically".equals(name)) return access.clipboardAvailable();
        return access.toastAvailable();
    }

    @Override
    public void configure(Map<String, Object> values) {
        super.configure(values);
        // Read after super.configure so that the cached flag reflects the values just applied.
        dailyFolders = on("Daily Folders");
    }

    @Override
    public void enable() {
        access.policy(this);
    }

    @Override
    public void disable() {
        access.policy(null);
        // Clearing the flag here keeps a re-enable from resuming a toast that was showing before.
        toastVisible = false;
    }

    @Override
    public Path directory(Path screenshots) {
        if (!dailyFolders) return screenshots;
        try {
            // createDirectories returns the existing folder unchanged, and it throws an
            // IOException when a plain file has that name, which falls back to the base folder.
            return Files.createDirectories(screenshots.resolve(LocalDate.now().toString()));
        } catch (IOException | SecurityException error) {
            return screenshots;
        }
    }

    @Override
    public boolean copyAutomatically() {
        return on("Copy Automatically");
    }

    @Override
    public boolean replaceSuccess() {
        // Each condition is checked before the toast is armed; if any fails, false keeps the
        // normal message.
        if (on("Toast Instead of Chat") && game.isInWorld() && !game.isScreenOpen() && !access.guiHidden()) {
            toastVisible = true;
            toastStarted = System.nanoTime();
            return true;
        }
        return false;
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        if (!toastVisible) return;
        if (on("Toast Instead of Chat") && System.nanoTime() - toastStarted < TOAST_DURATION) {
            UiFont font = UiFont.CAPTION;
            // The value is read with bounds 64 to 320 in steps of 1; with the default 144 on a
            // 1920-pixel frame, x = 1920 - 144 - 10 = 1766.
            float width = number("Background Width", 64, 320, 1);
            float x = Math.max(0, frame.pixelWidth() - width - 10), y = 10;
            canvas.rounded(x, y, width, canvas.lineHeight(font.face, font.size) + 12, 6, 0xB8101010);
            canvas.text(
                font.face,
                font.size,
                new UiFrame(frame, canvas).ellipsis(font, TOAST_TEXT, width - 24),
                x + 12,
                y + 6,
                -1,
                -1
            );
            return;
        }
        // Reached when the three seconds have passed or the setting was turned off, which ends the
        // toast.
        toastVisible = false;
    }
}
