/*
 * Shows the player last hit in melee: name, health, distance and worn armor, read through
 * MeleeObservation.resolve on every frame while that player is still visible. Like ReachDisplay
 * it listens for attacks only while enabled, and it forgets the target when the world changes.
 */
package neutron.core.portable.features.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MeleeObservation;

/** Combat facts about the last player hit. */
final class PvpInfo extends Panel implements MeleeObservation.Listener {
    private final MeleeObservation access;
    private UUID target;
    private Object world;

    PvpInfo(MeleeObservation access) {
        super("PvP Info", MeleeObservation.class, Plate.STANDARD, HudLayout.Anchor.LEFT, 24, 300,
                4, 80, 8, 5, -1, "{label} {value}");
        this.access = access;
        define("Show Health", true);
        define("Show Distance", true);
        define("Show Armor", true);
    }

    @Override public void enable() { access.addListener(this); }

    @Override public void disable() {
        access.removeListener(this);
        target = null;
    }

    @Override public void attacked(UUID targetId, double eyeX, double eyeY, double eyeZ,
                                   double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        target = targetId;
        world = access.world();
    }

    @Override public void tick() {
        if (target != null && access.world() != world) target = null;
    }

    /** The rows for the target, or an empty list when there is none to show. */
    List<HudFormat.Line> rows() {
        List<HudFormat.Line> rows = new ArrayList<>();
        MeleeObservation.Target info = target == null ? null : access.resolve(target);
        if (info == null || !info.visible()) return rows;
        rows.add(format.row("Target", info.name(), "name", info.name()));
        if (on("Show Health")) {
            String health = String.format(Locale.ROOT, "%.1f / %.1f", info.health(), info.maxHealth());
            rows.add(format.row("Health", health, "health", health));
        }
        if (on("Show Distance")) {
            String distance = String.format(Locale.ROOT, "%.1f m", info.distance());
            rows.add(format.row("Distance", distance, "distance", distance));
        }
        if (on("Show Armor") && info.rendersArmor()) {
            for (int slot = 0; slot < 4; slot++) {
                String armor = info.armorName(slot);
                if (armor != null && !armor.isEmpty()) rows.add(format.row("Armor", armor, "armor", armor));
            }
        }
        return rows;
    }

    @Override void draw(Canvas r, Frame frame) {
        List<HudFormat.Line> rows = rows();
        if (rows.isEmpty()) return;
        HudFont font = font(r, UiFont.VALUE);
        float w = placement.boxWidth(0), h = lineHeight(font, rows.size()) + 2 * padY();
        placement.draw(r, frame, w, h, () -> {
            plate(r, w, h);
            float y = textY(0, h, lineHeight(font, rows.size()), padY());
            for (HudFormat.Line row : rows) {
                HudFormat.Line fit = row.ellipsis(font, w - 2 * padX());
                format.draw(r, font, fit, textX(0, w, fit.width(font), padX()), y, color());
                y += font.drawHeight + LINE_GAP;
            }
        });
    }
}
