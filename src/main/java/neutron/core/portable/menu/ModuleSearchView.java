/*
 * Draws search results as one scrolling list inside a clipped body: a "Modules" section and then a
 * "Settings" section, each under a heading. Module rows show a name, an optional favorite star,
 * and either an on/off switch or a caption explaining why the module is unavailable. Setting rows
 * show the label and a "module / group" path. While painting, every visible control registers a
 * hit area clipped to the body, with one callback for each button. The scroll range comes from the
 * total content height, and the scrollbar is drawn outside the clip.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

public final class ModuleSearchView {
  private static final int ROW_HEIGHT = 53;
  private static final int HEADING_HEIGHT = 28;

  private ModuleSearchView() {}

  public static <M> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent,
                              PixelRect body, List<M> modules,
                              List<ModuleSearch.Match<M>> settings, ModuleGrid.Model<M> model,
                              Consumer<ModuleSearch.Match<M>> openSetting,
                              ModuleGrid.Scroll scroll, ModuleGrid.Hits hits, float dt, float mx,
                              float my, float opacity) {
    // Each row is 53 tall. One heading adds 28, and a modules section adds 36 more: its own
    // heading plus an 8 gap. Example: 2 modules and 3 settings give 5*53+28+36 = 329, so a body
    // 200 tall can scroll 129.
    float content = (modules.size() + settings.size()) * ROW_HEIGHT + HEADING_HEIGHT;
    if (!modules.isEmpty()) content += 36;
    // Clamped to zero so that a list shorter than the body does not scroll.
    float maximum = Math.max(0, content - body.height);
    float offset = scroll.update(maximum, dt);
    frame.clipped(body, () -> {
      float y = body.y - offset;
      if (!modules.isEmpty()) {
        heading(frame, body, y, "Modules", opacity); y += HEADING_HEIGHT;
        for (M module : modules) {
          // Returning here also skips the Settings section, which could only lie further down.
          if (y >= body.y + body.height) return;
          // A plate is 6 shorter than its 53 step, which leaves a gap between rows.
          PixelRect row = new PixelRect(body.x, y, body.width, ROW_HEIGHT - 6);
          y += ROW_HEIGHT;
          // Rows scrolled wholly above the body are skipped, but y has already advanced so later
          // rows stay in place.
          if (row.y + row.height <= body.y) continue;
          plate(frame, theme, body, row, mx, my, opacity);
          String unavailable = model.unavailable(module);
          float buttonX = row.x + row.width - 49, middle = row.y + row.height / 2;
          // The name is centred in the row, or raised by 9 when a reason caption has to fit
          // beneath it.
          frame.textCenteredY(UiFont.BODY,
              frame.ellipsis(UiFont.BODY, model.name(module), row.width - 100),
              row.x + 14, unavailable == null ? middle : middle - 9, Theme.fade(0xFFFFFFFF, opacity));
          // Opening the module's settings is the second callback of every hit in this row, and it
          // is also the first callback of the plain row area.
          Runnable open = () -> model.settings(module);
          if (model.canFavorite()) {
            PixelRect favorite = new PixelRect(buttonX - 28, row.y + 13, 20, 20);
            ModuleGrid.drawFavorite(frame, favorite, theme, model.favorite(module),
                favorite.contains(mx, my), opacity);
            addHit(body, favorite, hits, () -> model.toggleFavorite(module), open);
          }
          if (unavailable == null) {
            ModuleGrid.drawSwitch(frame.canvas, theme, classic, onAccent, buttonX, row.y + 13,
                model.enabled(module) ? 1 : 0, opacity);
            addHit(body, new PixelRect(buttonX - 4, row.y + 9, 44, 28), hits,
                () -> model.toggle(module), open);
          } else {
            frame.textCenteredY(UiFont.CAPTION,
                frame.ellipsis(UiFont.CAPTION, unavailable, row.width - 32), row.x + 14,
                middle + 9, Theme.fade(0xFFAAAAAA, opacity));
          }
          // The whole-row hit is registered after the favorite and switch hits, so it covers the
          // parts of the row outside those buttons.
          addHit(body, row, hits, open, open);
        }
        // This gap and the heading account for the extra 36 in the content height.
        y += 8;
      }
      // The Settings heading is drawn even when no setting matched.
      heading(frame, body, y, "Settings", opacity); y += HEADING_HEIGHT;
      for (ModuleSearch.Match<M> result : settings) {
        if (y >= body.y + body.height) break;
        PixelRect row = new PixelRect(body.x, y, body.width, ROW_HEIGHT - 6);
        y += ROW_HEIGHT;
        if (row.y + row.height <= body.y) continue;
        plate(frame, theme, body, row, mx, my, opacity);
        float middle = row.y + row.height / 2;
        frame.textCenteredY(UiFont.BODY,
            frame.ellipsis(UiFont.BODY, result.setting.label(), row.width - 60), row.x + 14,
            middle - 9, Theme.fade(0xFFFFFFFF, opacity));
        String path = model.name(result.module) + " / " + result.group();
        frame.textCenteredY(UiFont.CAPTION,
            frame.ellipsis(UiFont.CAPTION, path, row.width - 60), row.x + 14, middle + 9,
            Theme.fade(0xFFAAAAAA, opacity));
        frame.textCenteredY(UiFont.BODY, "›", row.x + row.width - 25, middle,
            Theme.fade(theme.accent, opacity));
        Runnable open = () -> openSetting.accept(result);
        addHit(body, row, hits, open, open);
      }
    });
    // The scrollbar sits 10 to the right of the body, outside the clip.
    ModuleGrid.drawScrollbar(frame.canvas, theme, classic,
        body.x + body.width + 10, body.y, body.height, maximum, offset, opacity);
  }

  private static void heading(UiFrame frame, PixelRect body, float y, String label, float op) {
    frame.text(UiFont.SEMIBOLD, label, body.x + 4, y + 6, Theme.fade(0xFFAAAAAA, op));
  }

  private static void plate(UiFrame frame, UiTheme theme, PixelRect body, PixelRect row,
                            float mx, float my, float op) {
    Canvas canvas = frame.canvas;
    // The pointer must also be inside the body, so a part of a row clipped off by scrolling does
    // not light the plate.
    boolean hover = body.contains(mx, my) && row.contains(mx, my);
    canvas.rounded(row.x, row.y, row.width, row.height, 6,
        Theme.fade(hover ? 0xEE202B36 : theme.tile, op));
    canvas.ring(row.x, row.y, row.width, row.height, 6, 1, Theme.fade(theme.border, op));
  }

  private static void addHit(PixelRect body, PixelRect row, ModuleGrid.Hits hits,
                             Runnable left, Runnable right) {
    // Only the visible part of a hit area is registered, and an area scrolled out entirely
    // registers nothing.
    PixelRect clipped = body.intersection(row);
    if (clipped.width > 0 && clipped.height > 0) {
      hits.add(clipped.x, clipped.y, clipped.width, clipped.height, left, right);
    }
  }
}
