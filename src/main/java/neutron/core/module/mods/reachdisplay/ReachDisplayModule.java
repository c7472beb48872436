/*
 * Turns attack events into a HUD readout. recordAttack measures from the attacker's eye to the
 * target's bounds and stores the result with the current world. onTick and onDisable drop that
 * reading when the world changes or the element is switched off, and drawHud reads it back each
 * frame subject to the timeout. Drawing formats the distance and fits it into the layout box with
 * optional brackets. It then sizes the panel and draws it between placement.begin and
 * placement.end.
 */
package neutron.core.module.mods.reachdisplay;

import neutron.core.features.reachdisplay.ReachReading;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Draws the last attack distance measured between the local eye and the attacked hit box. */
public final class ReachDisplayModule extends HudElement {
    private final RenderAccess.Reach access;
    private final ReachReading last = new ReachReading();

    private final NumberSetting decimals =
        register(new NumberSetting("Decimals", 0, 4, 1, 2));
    private final NumberSetting timeout =
        register(new NumberSetting("Timeout (s)", 0.5, 30, 0.5, 5));
    private final BoolSetting reverseOrder =
        register(new BoolSetting("Reverse Order", false));
    private final BoolSetting hideZero =
        register(new BoolSetting("Hide Zero", false));
    private final BoolSetting brackets =
        register(new BoolSetting("Brackets", true));
    private final ColorSetting bracketColor =
        register(new ColorSetting("Bracket Color", 0xFFFFFF));
    private final BoolSetting staticHeight =
        register(new BoolSetting("Static Background Height", true));
    private final NumberSetting backgroundHeight =
        register(new NumberSetting("Background Height", 22, 48, 1, 26));
    private final HudFormat format = new HudFormat(this, style, "", "{label}{value}",
        "Reach supports {label}, {value}, {distance} and {unit}.");

    public ReachDisplayModule(GameAccess game, RenderAccess.Reach access) {
        super(game, "Reach Display", "Shows the distance of your last melee attack.",
            Category.HUD, 4, 74, HudLayout.Anchor.LEFT, 24, 140, -1,
            HudStyle.Panel.COUNTER, 5, 2);
        registerStaticWidth(true);
        this.access = access;
    }

    /**
     * A missing world, eye or bounds drops the attack without touching the stored reading, so the
     * previous value stays until it times out.
     */
    public void recordAttack(Object attacker, Object target) {
        Object world = access.world();
        RenderAccess.Vec eye = access.localEye(attacker);
        if (world == null || eye == null) return;
        RenderAccess.Box bounds = access.bounds(target);
        if (bounds == null) return;
        last.record(world, System.nanoTime(), ReachReading.distance(
            eye.x, eye.y, eye.z,
            bounds.minX, bounds.minY, bounds.minZ,
            bounds.maxX, bounds.maxY, bounds.maxZ));
    }

    @Override public void onTick() {
        last.clearIfWorldChanged(access.world());
    }

    @Override protected void onDisable() {
        last.clear();
    }

    @Override protected void drawHud(Renderer r, int screenWidth, int screenHeight, float tickDelta) {
        // The timeout is set in seconds and converted to nanoseconds, so 5 s becomes
        // 5_000_000_000.
        double distance = last.current(access.world(), System.nanoTime(), (long) (timeout.getDouble() * 1_000_000_000d));
        // Exactly zero means the eye was inside the hit box. A missing reading is NaN, not zero,
        // so it still draws as "--".
        if (distance == 0d && hideZero.isOn()) return;
        boolean reversed = reverseOrder.isOn();
        String combined = ReachReading.format(distance, ((Double)decimals.get()).intValue(), reversed);
        // Splitting on the first space works for both orders: "3.25 blocks" has the space at 4,
        // giving "3.25", and "blocks 3.25" has it at 6, giving "3.25" from the substring after it.
        int separator = combined.indexOf(' ');
        String reachValue = reversed ? combined.substring(separator + 1) : combined.substring(0, separator);
        HudFormat.Line line = format.row("", combined, new String[] {
            "distance", reachValue, "unit", "blocks"});
        HudFont font = style.font(r, r.value);
        boolean showBrackets = brackets.isOn();
        float openWidth = showBrackets ? font.width("[") : 0;
        float inset = (style.padX() + style.borderInset()) * 2;
        // The room left for text is the box width minus padding and border inset on both sides and
        // both bracket glyphs. An over-long line is shortened with an ellipsis instead of
        // overflowing.
        float maxText = placement.boxWidth(Float.POSITIVE_INFINITY) - inset
            - openWidth - (showBrackets ? font.width("]") : 0);
        line = line.ellipsis(font, maxText);
        float text = line.width(font);
        float contentWidth = openWidth + text + (showBrackets ? font.width("]") : 0);
        float w = placement.layoutWidth(contentWidth + 2 * style.padX());
        float h = font.drawHeight + 2 * style.padY();
        // The height floor applies only to framed panels. For example, a font height of 9 plus 2 ×
        // 2 padding gives 13, which is raised to the default 26.
        if (style.framed()) {
            h = staticHeight.isOn() ? Math.max(h, backgroundHeight.getFloat()) : h;
        }
        placement.begin(screenWidth, screenHeight, w, h);
        // The finally block keeps begin and end paired even if drawing throws, so placement state
        // does not leak into later frames.
        try {
            plate(r, w, h);
            float textStart = style.textX(0, w, contentWidth, style.padX());
            float y = style.textY(0, h, font.drawHeight, style.padY());
            if (showBrackets) {
                label(r, font, "[", textStart, y, (Integer)bracketColor.get());
                label(r, font, "]", textStart + openWidth + text, y, (Integer)bracketColor.get());
            }
            // The value starts just after the opening bracket. When there is no reading it is
            // drawn in the dim colour.
            format.draw(r, font, line, textStart + openWidth, y,
                Double.isNaN(distance) ? dimColor() : color());
        } finally {
            placement.end();
        }
    }
}
