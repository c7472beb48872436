/*
 * Renders a scrolling page that lists named profiles, lets the user type a name to save the
 * current settings as a profile, and applies a profile when its row is clicked. Every load, save
 * or apply goes through submit, which runs the work on a daemon thread and then reloads the
 * listing. The worker's results come back as Runnables on the callbacks queue, so listing, status,
 * naming and busy are written on the thread that calls tick or finish rather than on the worker.
 * The worker also hands callbacks::add to NamedProfiles, so its callbacks land on the same queue.
 * The caller must call tick regularly, and while busy is true draw shows only the progress status.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import neutron.core.module.config.NamedProfiles;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextClipboard;

/** Touch profile page that lists, saves and applies named profiles. */
public final class ProfilesPage {
    /**
     * Vertical stride of one row in pixels; buttons and the name field are 32 high, which leaves a
     * 6-pixel gap between rows.
     */
    private static final int ROW = 38;
    private final NamedProfiles profiles;
    /**
     * Starts empty so height and draw work before the first load delivers a real listing.
     */
    private NamedProfiles.Listing listing = new NamedProfiles.Listing();
    /**
     * Progress or result text; null hides the status row in both height and draw.
     */
    private String status;
    /**
     * True while the name field and Save button replace the "Save current as…" button.
     */
    private boolean naming;
    private final TextBuffer draft;
    /**
     * Unbounded queue filled by worker threads and drained by tick or finish.
     */
    private final LinkedBlockingQueue<Runnable> callbacks = new LinkedBlockingQueue<>();
    /**
     * Set by submit and cleared only by the worker's final queued callback, so at most one
     * operation is in flight.
     */
    private boolean busy;

    public ProfilesPage(NamedProfiles profiles, TextClipboard clipboard) {
        this.profiles = profiles;
        draft = new TextBuffer("", 48, false, clipboard);
    }

    /** Runs callbacks queued by the worker thread on the calling thread. */
    public void tick() { Runnable action; while ((action = callbacks.poll()) != null) action.run(); }

    /** Delivers callbacks until no operation is pending. */
    public void finish() {
        // An interrupt does not end the wait, because busy can only become false by running the
        // worker's final callback; the interrupt flag is restored once the loop ends.
        boolean interrupted = false;
        while (busy)
            try { callbacks.take().run(); } catch (InterruptedException retry) { interrupted = true; }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Leaves naming mode and reloads the listing through a no-op operation; the request is dropped
     * if an operation is already pending.
     */
    public void open() {
        naming = false;
        // With a null success text, a load that finishes leaves status null, which hides the
        // status row.
        submit("Loading profiles…", () -> {}, null);
    }

    /** Runs at most one operation on a worker thread, then reloads the listing. */
    private void submit(String progress, Operation operation, String success) {
        // A second request while one is pending is dropped, not queued, so a double click on Save
        // saves only once.
        if (busy) return;
        busy = true;
        status = progress;
        Thread worker = new Thread(() -> {
            // The result starts as the success text and is replaced by the error message if the
            // operation fails; the listing is reloaded either way.
            String result = success;
            NamedProfiles.Listing updated = new NamedProfiles.Listing();
            try {
                try {
                    operation.run();
                } catch (IOException | RuntimeException | LinkageError error) {
                    result = message(error);
                }
                updated = profiles.list(callbacks::add);
            } catch (IOException | RuntimeException | LinkageError error) {
                // A failed list leaves the names empty and shows its message as an error row.
                updated.errors.add(message(error));
            } finally {
                NamedProfiles.Listing completed = updated;
                String feedback = result;
                // Posted in finally so busy is cleared even if an uncaught Error escapes; without
                // it, finish would block forever and submit would refuse every later request.
                callbacks.add(() -> {
                    listing = completed;
                    status = feedback;
                    // Naming mode closes only when the feedback still equals the success text;
                    // after a failure the field stays open with the typed name.
                    if (success != null && success.equals(feedback)) naming = false;
                    busy = false;
                });
            }
        }, "Neutron profiles");
        // A daemon thread, so a pending operation does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private static String message(Throwable error) {
        // Falls back to a fixed message for exceptions that carry no detail message.
        return error.getMessage() == null ? "Could not read profile preferences" : error.getMessage();
    }

    /**
     * Reports naming mode only while nothing is pending, so keys and text are not routed to the
     * field during an operation.
     */
    public boolean naming() { return naming && !busy; }
    /** Handles profile-name editing keys while naming. */
    public boolean key(int key, boolean control, boolean shift) {
        // Returns false so the caller can handle the key when the field is not active.
        if (!naming()) return false;
        // Key 1 leaves naming mode and keys 28 and 156 save; every other key goes to the draft
        // buffer, and its return value is passed through.
        if (key == 1) naming = false;
        else if (key == 28 || key == 156) save();
        else return draft.key(key, control, shift);
        return true;
    }
    public void text(int cp) { if (naming()) draft.typeCodePoint(cp); }
    private void save() {
        // The name is read here on the calling thread, so edits made while the worker runs cannot
        // change what is saved.
        String name = draft.value();
        submit("Saving profile…", () -> profiles.save(name, callbacks::add), "Saved " + name);
    }
    private void apply(String name) {
        naming = false;
        submit("Applying " + name + "…", () -> profiles.applyOnWorker(name, callbacks::add), null);
    }

    /** Returns the content height of all rows. */
    public float height() { return ROW * (1 + Math.max(1, listing.names.size()) + listing.errors.size() + (status == null ? 0 : 1)); }

    /** Draws save controls, profiles, errors and the active state. */
    public PixelRect draw(UiFrame frame, UiTheme theme, PixelRect body, float offset, float mx, float my,
            BiConsumer<PixelRect, Runnable> action) {
        PixelRect caret = null;
        // The clip is popped in finally, so the early return while busy still restores it.
        frame.canvas.pushClip(body.x, body.y, body.width, body.height);
        try {
            // While busy, no buttons are drawn or passed to action and no caret is returned.
            if (busy) { line(frame, body, body.y, status); return null; }
            float y = body.y - offset;
            if (naming) {
                // The field leaves 80 pixels on the right for the 72-pixel Save button and an
                // 8-pixel gap.
                PixelRect field = new PixelRect(body.x, y, Math.max(0, body.width - 80), 32);
                frame.tile(field, theme);
                String value = draft.value();
                float advance = frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, value.substring(0, draft.caret()));
                // Shifts the text left once the caret would pass 21 pixels before the right edge:
                // with field width 200 and advance 250 the shift is 71, so the caret sits at
                // field.x + 189, 11 pixels inside the edge.
                float x = field.x + 10 - Math.max(0, advance - field.width + 21);
                frame.clipped(field, () -> {
                    // Draws the selection as a translucent band using the accent's RGB with alpha
                    // 0x59.
                    if (draft.start() != draft.end()) {
                        float a = frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, value.substring(0, draft.start()));
                        float b = frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, value.substring(0, draft.end()));
                        frame.canvas.rect(x + a, field.y + 7, b - a, 18, (theme.accent & 0xFFFFFF) | 0x59000000);
                    }
                    frame.textCenteredY(UiFont.BODY, value.isEmpty() ? "Profile name" : value, x, field.y + 16,
                            value.isEmpty() ? 0xFFAAAAAA : 0xFFFFFFFF);
                    frame.canvas.rect(x + advance, field.y + 7, 1, 18, theme.accent);
                });
                // The caret rectangle is returned only when all 18 pixels of it lie inside the
                // body vertically.
                if (y + 7 >= body.y && y + 25 <= body.y + body.height) caret = new PixelRect(x + advance, y + 7, 1, 18);
                button(frame, theme, new PixelRect(body.x + body.width - 72, y, 72, 32), "Save", false, mx, my,
                        action, this::save);
            } else button(frame, theme, new PixelRect(body.x, y, Math.min(164, body.width), 32), "Save current as…",
                    false, mx, my, action, () -> { draft.reset(""); status = null; naming = true; });
            y += ROW;
            if (status != null) { line(frame, body, y, status); y += ROW; }
            for (String error : listing.errors) { line(frame, body, y, error); y += ROW; }
            if (listing.names.isEmpty()) line(frame, body, y, "No profiles available in game");
            for (String name : listing.names) {
                // Only rows that overlap the body are drawn and registered, but y advances for
                // every name so positions match the scroll range.
                if (y + 32 > body.y && y < body.y + body.height)
                    button(frame, theme, new PixelRect(body.x, y, body.width, 32), name, name.equals(listing.active),
                            mx, my, action, () -> apply(name));
                y += ROW;
            }
        } finally { frame.canvas.popClip(); }
        return caret;
    }

    /**
     * Grey text, cut with an ellipsis to the body width and centred in a 32-pixel row.
     */
    private static void line(UiFrame frame, PixelRect body, float y, String text) {
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, text, body.width), body.x, y + 16, 0xFFAAAAAA);
    }
    private static void button(UiFrame frame, UiTheme theme, PixelRect row, String label, boolean active,
            float mx, float my, BiConsumer<PixelRect, Runnable> action, Runnable click) {
        frame.tile(row, theme);
        // The accent ring is 2 pixels thick for the active profile and 1 pixel when only hovered.
        if (active || row.contains(mx, my))
            frame.canvas.ring(row.x, row.y, row.width, row.height, theme.tileRadius, active ? 2 : 1, theme.accent);
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, label, row.width - 24), row.x + 12,
                row.y + row.height / 2f, active ? theme.accent : 0xFFFFFFFF);
        // The page does no click hit testing itself; each button's rectangle and handler go to the
        // caller.
        action.accept(row, click);
    }

    private interface Operation { void run() throws IOException; }
}
