/*
 * Shows the nearest player the adapter reports within range as a TargetPanel: face, name and a
 * health reading formatted by HealthDisplay in the chosen style. A Smooth Bar eases per target
 * through HealthDisplay.Animations and takes its fill from TargetBarStyle, where "Interface
 * Accent" is this module's accent. The editor preview draws the same panel for
 * TargetPanel.EXAMPLE, so the part can be placed without a target.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.render.health.HealthDisplay;
import neutron.core.render.health.TargetBarStyle;
import neutron.core.render.health.TargetPanel;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

/** Name, face and health of the nearest target. */
public final class TargetHudModule extends HudModule {
    private final TargetHudAccess access;
    private final HealthDisplay.Animations animations = new HealthDisplay.Animations();

    /** The port is required, so a session without it rejects the module and never draws it. */
    public TargetHudModule(GameAccess game, TargetHudAccess access) {
        super(game, "Target HUD", null, HudLayout.Anchor.CENTER, 0, 60, TargetHudAccess.class);
        this.access = access;
    }

    @Override void draw(Canvas canvas, Frame frame) {
        TargetHudAccess.Target target = access.nearest(number("Range", 1, 32, 1, 8), flag("Include Teammates", false));
        if (target == null) return;
        Panel panel = panel(canvas, target);
        placement.draw(canvas, frame, panel.boxWidth, panel.boxHeight, panel::paint);
    }

    @Override HudPreview example(Canvas canvas, String part) {
        Panel panel = panel(canvas, TargetPanel.EXAMPLE);
        return new HudPreview(panel.boxWidth, panel.boxHeight, panel::paint);
    }

    @Override public void disable() { animations.clear(); }

    private Panel panel(Canvas canvas, TargetHudAccess.Target target) {
        HudFont font = font(canvas, UiFont.CAPTION);
        HealthIndicatorAccess.Label label = HealthDisplay.format(string("Display Style", HealthDisplay.HEARTS, 48),
                string("Bar Number", "None", 48), target.health, target.maximum, target.absorption,
                flag("Color by Health", true), 1);
        int bar = label == null ? 0 : TargetBarStyle.resolve(string(TargetBarStyle.SOURCE, TargetBarStyle.HEALTH, 48),
                label.color, color(TargetBarStyle.COLOR, TargetBarStyle.DEFAULT_COLOR), accent());
        return new Panel(canvas, font, target, label, bar, animations.forLabel(target.actor, label));
    }

    /** The shared panel, drawing its text with this module's font, colours and shadow. */
    private final class Panel extends TargetPanel {
        private final Canvas canvas;
        private final HudFont font;
        private final String name;
        final float boxWidth, boxHeight;

        Panel(Canvas canvas, HudFont font, TargetHudAccess.Target target, HealthIndicatorAccess.Label label,
                int bar, HealthDisplay.Animation animation) {
            super(canvas, access, target, label, bar, animation, padX() + borderInset(), padY() + borderInset(),
                    font.width(target.name == null ? "" : target.name), font.drawHeight);
            this.canvas = canvas;
            this.font = font;
            this.name = target.name == null ? "" : target.name;
            // A fixed background width never cuts the panel narrower than its content.
            this.boxWidth = placement.layoutWidth(width());
            this.boxHeight = height();
        }

        void paint() {
            plate(canvas, boxWidth, boxHeight);
            draw(boxWidth, boxHeight, centerHorizontal(), centerVertical());
        }

        @Override public void title(float x, float y) { label(canvas, font, name, x, y, color()); }
        @Override public void centeredReading(String text, float x, float y, int color) { centeredNumber(canvas, font, text, x, y, color); }
        @Override public float width(String text) { return font.width(text); }
        @Override public void text(String text, float x, float y, int argb) { label(canvas, font, text, x, y, argb); }
    }
}
