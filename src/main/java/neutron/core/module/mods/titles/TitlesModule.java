/*
 * Handles each title or subtitle string the game is about to draw, applying the hide, color,
 * opacity, shadow, scale and vertical offset settings. The caller passes every string to draw. A
 * null result means the string was suppressed or already drawn here through the
 * RenderAccess.Titles port. Non-null text tells the caller to draw it itself. When every setting
 * matches what vanilla would use, the text is returned unchanged, so nothing is drawn twice. Color
 * blending is done by TitleColor, and the Y shift by offsetY.
 */
package neutron.core.module.mods.titles;

import neutron.core.features.titles.TitleColor;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class TitlesModule extends Module {
    private final NumberSetting scale =
            register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1.0));
    private final NumberSetting offset =
            register(new NumberSetting("Vertical Offset (px)", -200.0, 200.0, 1.0, 0.0));
    private final NumberSetting opacity =
            register(new NumberSetting("Opacity", 0.0, 1.0, 0.01, 1.0));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final BoolSetting hideTitle = register(new BoolSetting("Hide Titles", false));
    private final BoolSetting hideSubtitle = register(new BoolSetting("Hide Subtitles", false));
    private final ColorSetting titleColor = register(new ColorSetting("Title Color", 0xFFFFFF));
    private final ColorSetting subtitleColor = register(new ColorSetting("Subtitle Color", 0xFFFFFF));
    private final RenderAccess.Titles access;

    public TitlesModule(GameAccess game, RenderAccess.Titles access) {
        super(game, "Titles", "Customize Minecraft title and subtitle rendering.", Category.RENDER);
        this.access = access;
    }

    /** Returns {@code null} when neutron handled the string (vanilla skips it), else the text to pass to vanilla. */
    public String draw(Object font, String text, float x, float y, int vanillaColor,
            boolean vanillaShadow, boolean subtitle) {
        // A null string or a hidden kind returns null, so nothing is drawn at all.
        if (text == null || (subtitle ? hideSubtitle : hideTitle).isOn()) {
            return null;
        }

        // Takes the chosen RGB and scales vanilla's alpha by the opacity setting.
        int color = fadeColor(vanillaColor,
                subtitle ? subtitleColor.get() : titleColor.get(), opacity.getFloat());
        // An alpha below 4 is skipped without any draw call.
        if (color >>> 24 < 4) {
            return null;
        }

        float multiplier = scale.getFloat();
        float pixels = offset.getFloat();
        boolean drawShadow = shadow.isOn();
        // Vanilla draws only when the scale, offset, color and shadow all equal what it would have
        // used.
        if (multiplier == 1.0F && pixels == 0.0F && color == vanillaColor && drawShadow == vanillaShadow) {
            return text;
        }

        // A zero offset keeps y exactly, which avoids a division when not needed.
        float adjustedY = pixels == 0.0F ? y : offsetY(y, pixels, game.guiScale(), multiplier, subtitle);
        if (multiplier == 1.0F) {
            // At scale 1 no matrix push is required.
            access.drawText(font, text, x, adjustedY, color, drawShadow);
            return null;
        }

        // glScalef also scales the passed x and y, so the text is scaled about the current origin.
        GL11.glPushMatrix();
        try {
            GL11.glScalef(multiplier, multiplier, 1.0F);
            access.drawText(font, text, x, adjustedY, color, drawShadow);
        } finally {
            // Popping in finally keeps the matrix stack balanced even if drawText throws.
            GL11.glPopMatrix();
        }
        return null;
    }

    static int fadeColor(int vanillaColor, int rgb, float opacity) {
        return TitleColor.fade(vanillaColor, rgb, opacity);
    }

    /**
     * The pixel offset is divided by guiScale, by a factor of 2 for subtitles or 4 for titles, and
     * by the scale multiplier. For example, 20 px for a title at guiScale 2 and multiplier 1 gives
     * y + 20 / 8 = y + 2.5.
     */
    static float offsetY(float y, float pixels, int guiScale, float multiplier, boolean subtitle) {
        float vanillaScale = subtitle ? 2.0F : 4.0F;
        return y + pixels / (guiScale * vanillaScale * multiplier);
    }
}
