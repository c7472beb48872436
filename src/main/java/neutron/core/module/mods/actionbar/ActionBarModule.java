/*
 * Takes over the vanilla action-bar draw. Each call reads the settings again, resolves the
 * transform, and decides whether vanilla can draw the message untouched. Otherwise it paints the
 * text itself through the render access and returns null to signal that the message is handled.
 * Because nothing is cached, a setting change shows on the next draw.
 */
package neutron.core.module.mods.actionbar;

import neutron.core.features.actionbar.ActionBarTransform;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

/**
 * Customizes the action-bar message text drawn above the hotbar: it can
 * suppress it (Hide), restyle it (opacity, optional shadow), or reposition
 * and resize it.
 */
public final class ActionBarModule extends Module {

    private final NumberSetting scale = register(new NumberSetting("Scale", 0.25, 5, 0.05, 1));
    private final NumberSetting offset = register(new NumberSetting("Vertical Offset (px)", -200, 200, 1, 0));
    private final BoolSetting lockPosition = register(new BoolSetting("Lock to Vanilla Position", false));
    private final NumberSetting opacity = register(new NumberSetting("Opacity (%)", 0, 100, 1, 100));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    private final BoolSetting hide = register(new BoolSetting("Hide", false));

    private final RenderAccess.ActionBar access;

    public ActionBarModule(GameAccess game, RenderAccess.ActionBar access) {
        super(game, "Action Bar", "Customize the message above the hotbar.", Category.RENDER);
        this.access = access;
    }

    /**
     * Draws the action-bar message with the configured style. Returns the
     * text unchanged when the vanilla draw should proceed as is, and
     * {@code null} when the message was drawn here, hidden, or faded out.
     */
    public String draw(Object font, String text, int x, int y, int vanillaColor) {
        // A null message or Hide ends the call here, with null meaning nothing is left to paint.
        if (text == null || hide.isOn()) return null;
        boolean locked = lockPosition.isOn();
        ActionBarTransform transform = ActionBarTransform.resolve(
                locked, scale.getFloat(), offset.getFloat());
        float multiplier = transform.scale;
        float pixels = transform.offsetPixels;
        float opacityPercent = opacity.getFloat();
        boolean drawShadow = shadow.isOn();
        // Unmodified presentation: leave the draw to vanilla.
        if (multiplier == 1f && pixels == 0f && opacityPercent == 100f && !drawShadow) return text;
        int color = fadeColor(vanillaColor, opacityPercent);
        // An alpha below 4 counts as invisible, so a faded message is dropped rather than drawn:
        // alpha 255 at 1% gives round(2.55) = 3, which is skipped.
        if ((color >>> 24) < 4) return null;
        // The offset is in screen pixels, so it is divided by the GUI scale to get GUI units: 30
        // px at GUI scale 3 adds 10 to y.
        float adjustedY = pixels == 0f ? y : y + pixels / game.guiScale();
        if (multiplier == 1f) {
            access.drawText(font, text, x, adjustedY, color, drawShadow);
        } else {
            // Move to the adjusted baseline, then scale the draw from there.
            org.lwjgl.opengl.GL11.glPushMatrix();
            try {
                org.lwjgl.opengl.GL11.glTranslatef(0f, adjustedY, 0f);
                org.lwjgl.opengl.GL11.glScalef(multiplier, multiplier, 1f);
                // The origin already sits at the baseline, so y is 0 and only x is multiplied by
                // the scale, which keeps the text from drifting by y times the scale.
                access.drawText(font, text, x, 0f, color, drawShadow);
            } finally {
                // Popping in finally keeps the matrix stack balanced even if drawText throws.
                org.lwjgl.opengl.GL11.glPopMatrix();
            }
        }
        return null;
    }

    /**
     * Scales the alpha of the vanilla color by the opacity percentage,
     * keeping its RGB.
     */
    static int fadeColor(int vanillaColor, float opacityPercent) {
        // The unsigned shift keeps an alpha of 0xFF from being sign-extended: alpha 200 at 50%
        // gives 100.
        int alpha = Math.round(((vanillaColor >>> 24) * opacityPercent) / 100f);
        return (alpha << 24) | (vanillaColor & 0x00FFFFFF);
    }
}
