/*
 * The menu's Accounts page: a Back button, the title, the status of the last switch and one row
 * per launcher account, with the current account ringed in the accent. Clicking another row asks
 * GameAccounts to switch. The page only draws and hands each clickable rectangle with its action
 * to the caller; it gets no keys or scrolling, so rows past the window are cut off. Unbound, as in
 * a session no launcher started, it explains that switching is unavailable.
 */
package neutron.core.portable.accounts;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Lists the launcher's accounts and switches between them. */
public final class AccountsPage {
    /** Row stride: 32-pixel rows with a 6-pixel gap. */
    private static final int ROW = 38;
    private GameAccounts accounts;

    public void bind(GameAccounts accounts) { this.accounts = accounts; }

    public void draw(UiFrame frame, UiTheme theme, PixelRect window, BiConsumer<PixelRect, Runnable> hit, Runnable back) {
        float left = window.x + 20, width = window.width - 40;
        PixelRect backButton = new PixelRect(left, window.y + 14, 72, 32);
        frame.tile(backButton, theme);
        frame.centeredLabel(UiFont.BODY, "‹  Back", backButton, UiTheme.TEXT);
        hit.accept(backButton, back);
        frame.text(UiFont.TITLE, "Accounts", left + 86, window.y + 8, UiTheme.TEXT);
        float y = window.y + 64;
        if (accounts == null) {
            line(frame, left, y, width, "Account switching needs a session started by the launcher");
            return;
        }
        List<GameAccounts.Account> list = accounts.accounts();
        String status = accounts.status();
        if (status != null) { line(frame, left, y, width, status); y += ROW; }
        if (list.isEmpty()) { line(frame, left, y, width, "No accounts from the launcher"); return; }
        UUID current = accounts.current();
        for (GameAccounts.Account account : list) {
            PixelRect row = new PixelRect(left, y, width, 32);
            boolean active = account.id.equals(current);
            frame.tile(row, theme);
            if (active) frame.canvas.ring(row.x, row.y, row.width, row.height, theme.tileRadius, 2, theme.accent);
            String kind = active ? "Current" : account.microsoft ? "Microsoft" : "Offline";
            float kindWidth = frame.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, kind);
            frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, account.name, row.width - kindWidth - 36),
                    row.x + 12, row.y + 16, active ? theme.accent : UiTheme.TEXT);
            frame.textCenteredY(UiFont.CAPTION, kind, row.x + row.width - 12 - kindWidth, row.y + 16, UiTheme.TEXT_DIM);
            // The current account has no action; the others switch when clicked.
            if (!active) hit.accept(row, () -> accounts.select(account));
            y += ROW;
        }
    }

    /** Grey text, cut to the width and centred in a 32-pixel row. */
    private static void line(UiFrame frame, float x, float y, float width, String text) {
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, text, width), x, y + 16, UiTheme.TEXT_DIM);
    }
}
