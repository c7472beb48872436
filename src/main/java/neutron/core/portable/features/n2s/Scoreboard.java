/*
 * Draws the server's sidebar as a themed panel and, while enabled, tells SidebarAccess to skip the
 * game's own sidebar whenever there is one to replace. Each frame reads the current snapshot: the
 * title centred on top, then every row that is not hidden, with its points right-aligned. Names
 * longer than the widest allowed row are cut with an ellipsis.
 */
package neutron.core.portable.features.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.SidebarAccess;

/** The server sidebar, restyled. */
final class Scoreboard extends Panel {
    private static final float MAX_NAME_WIDTH = 240;
    private static final float POINTS_GAP = 8;

    private final SidebarAccess access;

    Scoreboard(SidebarAccess access) {
        super("Scoreboard", SidebarAccess.class, Plate.SIDEBAR, HudLayout.Anchor.RIGHT, -4, 0,
                100, 50, 4, 2, -1, "{label}{value}");
        this.access = access;
        define("Show Points", true);
        define("Points Color", 0xFF5555);
    }

    @Override public void enable() { access.replacement(Objects::nonNull); }

    @Override public void disable() { access.replacement(null); }

    @Override void draw(Canvas r, Frame frame) {
        SidebarAccess.Snapshot snapshot = access.current();
        if (snapshot == null) return;
        HudFont font = font(r, UiFont.VALUE);
        boolean points = on("Show Points");
        String title = font.ellipsis(snapshot.title(), MAX_NAME_WIDTH);
        List<String> names = new ArrayList<>(), scores = new ArrayList<>();
        float width = font.width(title);
        for (SidebarAccess.Row row : snapshot.rows()) {
            if (row.hidden()) continue;
            String name = font.ellipsis(row.name(), MAX_NAME_WIDTH);
            String score = points && row.points() != null ? row.points() : "";
            names.add(name);
            scores.add(score);
            width = Math.max(width, font.width(name) + (score.isEmpty() ? 0 : POINTS_GAP + font.width(score)));
        }
        float w = placement.layoutWidth(width + 2 * padX());
        float h = lineHeight(font, names.size() + 1) + 2 * padY();
        int scoreColor = color("Points Color");
        placement.draw(r, frame, w, h, () -> {
            plate(r, w, h);
            float y = padY();
            label(r, font, title, (w - font.width(title)) / 2, y, color());
            for (int i = 0; i < names.size(); i++) {
                y += font.drawHeight + LINE_GAP;
                label(r, font, names.get(i), padX(), y, color());
                String score = scores.get(i);
                if (!score.isEmpty()) label(r, font, score, w - padX() - font.width(score), y, scoreColor);
            }
        });
    }
}
