/*
 * Draws a HUD box with the current heap usage as one line of text and, optionally, a thin bar
 * whose fill follows the used fraction. Each frame it takes a fresh HeapUsage snapshot, sizes the
 * box from the font and the two settings, then draws the plate, text and bar between
 * placement.begin and placement.end. The try/finally makes sure end runs even if a draw call
 * throws.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HeapUsage;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** HUD · Memory: heap usage text with an accent progress bar. */
public final class MemoryModule extends HudElement {

    /** Text template; tokens {@code {label}} and {@code {value}}. */
    private final HudFormat display = new HudFormat(this, "Mem", "{label} {value}");

    /**
     * Both settings default to on and are read on every draw, so a toggle shows on the next frame.
     */
    private final BoolSetting showMax = register(new BoolSetting("Show Max", true));
    private final BoolSetting bar = register(new BoolSetting("Bar", true));

    public MemoryModule(GameAccess game) {
        super(game, "Memory", "Shows how much of the Java heap the game uses.",
                Category.HUD, 88, 30, HudLayout.Anchor.TOP_RIGHT, -18, 190,
                org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        HudFont valueFont = style.font(renderer, renderer.value);
        HeapUsage memory = HeapUsage.current();
        // "Show Max" gates whether the maximum heap size is part of the text.
        HudFormat.Line text = display.line(memory.text(showMax.isOn()));
        float localWidth = boxWidth.getFloat();
        // The text is fitted to the box width minus padding and border inset on both sides, so a
        // long reading is shortened instead of widening the box.
        HudFormat.Line line = text.ellipsis(valueFont, localWidth - 2.0F * (style.padX() + style.borderInset()));
        // Box height derives from the drawn contents: the bar grows the box only when the bar is shown.
        float localHeight = 2.0F * style.padY() + valueFont.drawHeight + (bar.isOn() ? 4.0F : 0.0F);
        placement.begin(screenWidth, screenHeight, localWidth, localHeight);
        try {
            plate(renderer, localWidth, localHeight);
            display.draw(renderer, valueFont, line,
                    style.textX(0.0F, localWidth, line.width(valueFont), style.padX() + style.borderInset()),
                    style.textY(0.0F, localHeight, valueFont.drawHeight, style.padY()), color());
            if (bar.isOn()) {
                float filled = memory.fraction();
                // The track starts 2 below the text and is 2 tall, which is why a visible bar adds
                // exactly 4 to the box height.
                float trackY = style.padY() + valueFont.drawHeight + 2.0F;
                float trackWidth = localWidth - 2.0F * style.padX();
                renderer.rounded(style.padX(), trackY, trackWidth, 2.0F, 1.0F, 0x24FFFFFF);
                if (filled > 0.0F) {
                    // A non-zero fill is at least 1 wide so that small usage stays visible, and
                    // its colour blends toward red as usage grows, with a blend weight of 0.8 at a
                    // fraction of 1.
                    renderer.rounded(style.padX(), trackY, Math.max(1.0F, trackWidth * filled),
                            2.0F, 1.0F, Theme.mix(renderer.theme.accent(), 0xFFFF5555, filled * 0.8F));
                }
            }
        } finally {
            placement.end();
        }
    }
}
