/*
 * Builds the developer panel at the foot of the Interface page. It has a button that saves
 * settings through the supplied saver, a button that shows or hides recent diagnostic errors, and
 * an optional status line. height must size the panel from the same state that draw uses. Until a
 * saver is set, height returns zero and key ignores input. Clicking a button or using the keyboard
 * sets reveal, which revealOffset consumes once to scroll the panel into view.
 */
package neutron.core.portable.menu;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

/** Core-owned developer utilities and diagnostic disclosure panel. */
public final class DeveloperSettings {
    private static final String SAVE = "Save settings now";
    private static final String SHOW_ERRORS = "Show and print errors";
    /**
     * Boxes narrower than this stack the two buttons in one column.
     */
    private static final float TWO_COLUMNS = 335f;
    private static final float DETAIL_HEIGHT = 22f;

    private BooleanSupplier saver;
    private boolean showingErrors;
    private boolean reveal;
    private List<String> errors = Collections.emptyList();
    private String status = "";
    /**
     * Keyboard-focused button: 0 is save, 1 is errors and -1 is none.
     */
    private int focus = -1;

    public void saver(BooleanSupplier action) {
        this.saver = action;
    }

    float height(float width) {
        if (saver == null) return 0f;
        // Stacked buttons take two 34-pixel rows and side-by-side buttons take one. Example: width
        // 300 with a status and three errors gives 68 + 22 + 66 = 156 for the rows, so the total
        // is 34 + 156 + 8 = 198.
        float rows = width < TWO_COLUMNS ? 68f : 34f;
        if (!status.isEmpty()) rows += DETAIL_HEIGHT;
        // An empty error list still reserves one row for the placeholder message.
        if (showingErrors) rows += Math.max(1, errors.size()) * DETAIL_HEIGHT;
        return 34f + rows + 8f;
    }

    void draw(UiFrame frame, PixelRect box, int textColor, Button button) {
        boolean stacked = box.width < TWO_COLUMNS;
        frame.textCenteredY(UiFont.BODY, "Developer", box.x + 14f, box.y + 17f, textColor);
        float left = box.x + 14f;
        float y = box.y + 32f;
        float width = Math.max(0f, box.width - 28f);
        // Side by side, the 8-pixel gap is taken off first and each button gets half of the rest.
        float buttonWidth = stacked ? width : (width - 8f) / 2f;
        String errorLabel = showingErrors ? "Hide errors" : SHOW_ERRORS;
        button.draw(SAVE, new PixelRect(left, y, buttonWidth, 28f), focus == 0, () -> activate(0));
        float secondX = stacked ? left : left + buttonWidth + 8f;
        float secondY = stacked ? y + 34f : y;
        button.draw(errorLabel, new PixelRect(secondX, secondY, buttonWidth, 28f), focus == 1, () -> activate(1));
        y = secondY + 34f;
        if (!status.isEmpty()) {
            detail(frame, status, left, y, width, textColor);
            y += DETAIL_HEIGHT;
        }
        if (showingErrors) {
            if (errors.isEmpty()) detail(frame, "No recent Neutron errors.", left, y, width, textColor);
            for (String error : errors) {
                detail(frame, error, left, y, width, textColor);
                y += DETAIL_HEIGHT;
            }
        }
    }

    private static void detail(UiFrame frame, String text, float x, float y, float width, int color) {
        frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, text, width), x, y + 11f, color);
    }

    /**
     * A click also moves focus, so the mouse and keyboard share one highlight.
     */
    private void activate(int action) {
        focus = action;
        reveal = true;
        if (action == 0) {
            boolean saved = saver.getAsBoolean();
            status = saved ? "Settings saved." : "Settings could not be saved. Check recent errors.";
            ConfigDiagnostics.log(saved ? "Save settings now completed" : "Save settings now failed");
        } else {
            showingErrors = !showingErrors;
            // The list is fetched only when opening, so it stays fixed while shown.
            if (showingErrors) errors = ConfigDiagnostics.printRecentErrors();
        }
    }

    public float revealOffset(float current, float maximum, PixelRect viewport) {
        if (!reveal) return current;
        reveal = false;
        // Scrolls to the end, then back by however much the panel is taller than the viewport, so
        // its top stays visible. A panel that fits yields exactly maximum, and the result is never
        // negative.
        float overflow = Math.max(0f, height(viewport.width) - viewport.height);
        return Math.max(0f, maximum - overflow);
    }

    public void unfocus() {
        focus = -1;
        reveal = false;
    }

    public boolean key(int key, boolean backwards) {
        if (saver == null) return false;
        // 15 = Tab cycles focus; 28 = Enter, 156 = keypad Enter, 57 = Space activate it.
        if (key == 15) {
            // The first Tab picks save, or errors when going backwards. Later Tabs flip between
            // the two buttons.
            focus = focus < 0 ? (backwards ? 1 : 0) : 1 - focus;
            reveal = true;
            return true;
        }
        if (focus >= 0 && (key == 28 || key == 156 || key == 57)) {
            activate(focus);
            return true;
        }
        return false;
    }

    interface Button {
        void draw(String text, PixelRect bounds, boolean selected, Runnable action);
    }
}
