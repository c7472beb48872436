/*
 * "What am I looking at": shows the block or entity under the crosshair in a HUD panel, its name
 * on top and the chosen details below. A target that is also a TargetIcon.Source gets its icon in
 * a column beside the text when the box has room for it; TargetPanelLayout sizes that column and
 * centres icon and text against each other. Nothing is drawn while no target is under the
 * crosshair.
 */
package neutron.core.portable.features.s2z;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import neutron.core.module.settings.BoolSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.render.TargetPanelLayout;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.TargetIcon;

/** Names the looked-at block or entity. */
final class WailaModule extends Panel {
    private static final float ICON_GAP = 4, ROW_GAP = 2;

    private final BoolSetting fluids = register(new BoolSetting("Show Fluids", false));
    private final BoolSetting id = register(new BoolSetting("Show Block ID", true));
    private final BoolSetting tool = register(new BoolSetting("Show Harvest Tool", true));
    private final BoolSetting breakTime = register(new BoolSetting("Show Break Time", false));
    private final BoolSetting coordinates = register(new BoolSetting("Show Coordinates", false));
    private final BoolSetting light = register(new BoolSetting("Show Light Level", false));
    private final BoolSetting health = register(new BoolSetting("Show Health", true));
    private final HudFormat display = new HudFormat(this, "{label} {value}", null);

    WailaModule(VersionAdapter adapter) {
        super(adapter, "WAILA", HudLayout.Anchor.TOP, 0, 8, 50, 2, 0xFFFFFFFF, Panel.Style.STANDARD,
                CrosshairTargetAccess.class);
    }

    /** The name row followed by the enabled detail rows of the target. */
    List<HudFormat.Line> rows(CrosshairTargetAccess.Target target) {
        List<HudFormat.Line> rows = new ArrayList<>();
        rows.add(new HudFormat.Line(Collections.singletonList(target.name())));
        if (target instanceof CrosshairTargetAccess.BlockTarget block) {
            if (id.isOn()) rows.add(display.row("ID", block.registryId()));
            String hint = block.harvestHint();
            if (tool.isOn() && hint != null && !hint.isEmpty()) rows.add(display.row("Tool", hint));
            if (breakTime.isOn()) {
                // Ticks to break are the inverse of the damage per tick, at 20 ticks per second.
                float rate = block.damagePerTick();
                rows.add(display.row("Break", rate > 0 ? String.format(Locale.ROOT, "%.2f s",
                        Math.ceil(1 / rate) / 20) : "\u221e"));
            }
            if (coordinates.isOn()) rows.add(display.row("XYZ", block.coordinates()));
            if (light.isOn()) rows.add(display.row("Light", Integer.toString(block.light())));
        } else if (target instanceof CrosshairTargetAccess.EntityTarget entity
                && health.isOn() && entity.hasHealth()) {
            rows.add(display.row("Health", String.format(Locale.ROOT, "%.1f / %.1f",
                    entity.health(), entity.maxHealth())));
        }
        return rows;
    }

    @Override void draw(Canvas canvas, Frame frame) {
        CrosshairTargetAccess.Target target = port(CrosshairTargetAccess.class).target(fluids.isOn());
        if (target == null) return;
        List<HudFormat.Line> rows = rows(target);
        TargetIcon icon = target instanceof TargetIcon.Source source ? source.icon() : null;
        HudFont font = font(canvas, UiFont.VALUE);
        float padX = paddingX.getFloat(), padY = paddingY.getFloat();
        float width = placement.boxWidth(0), guiScale = (float) game.guiScale();
        TargetPanelLayout layout = new TargetPanelLayout(icon != null, width - 2 * padX, ICON_GAP,
                guiScale, rows.size(), font.drawHeight, ROW_GAP);
        float height = layout.contentHeight + 2 * padY;
        placed(canvas, frame, width, height, () -> {
            plate(canvas, width, height, false);
            // The icon is drawn like a glyph: its left edge at x and its base on the baseline y.
            if (layout.iconColumn > 0)
                icon.draw(canvas, padX, padY + layout.iconY + TargetPanelLayout.ICON_SIZE * guiScale);
            float left = padX + layout.iconColumn, space = width - padX - left;
            float y = padY + layout.textY;
            for (HudFormat.Line row : rows) {
                HudFormat.Line fit = row.ellipsis(font, space);
                display.draw(canvas, font, fit, textX(left, space, fit.width(font), left), y, color());
                y += font.drawHeight + ROW_GAP;
            }
        });
    }
}
