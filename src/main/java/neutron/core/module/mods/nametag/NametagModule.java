/*
 * Answers the renderer's nametag questions from the module's registered settings, and reads live
 * game state through the RenderAccess.Nametag handle given at construction. Visibility checks
 * hidden first, returns the vanilla answer for other entities and applies the own-tag rules to the
 * player's entity. Other calls adjust background alpha and scale. text either passes the string
 * back or draws it itself with the shadow and own color options.
 */
package neutron.core.module.mods.nametag;

import java.util.regex.Pattern;

import neutron.core.features.nametag.NametagStyle;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

/** Customizes in-world nametags: visibility, background, shadow, scale and own name color. */
public final class NametagModule extends Module {
    /**
     * Matches a section sign followed by one hex digit, in either case.
     */
    private static final Pattern TEXT_COLORS = Pattern.compile("(?i)§[0-9a-f]");
    private final BoolSetting showOwn = register(new BoolSetting("Own Nametag", true));
    private final BoolSetting hide = register(new BoolSetting("Hide Nametags", false));
    private final BoolSetting hideInF1 = register(new BoolSetting("Hide in F1", false));
    private final BoolSetting hideWithPassenger = register(new BoolSetting("Hide Own with Passenger", false));
    private final BoolSetting background = register(new BoolSetting("Background", true));
    private final NumberSetting opacity = register(new NumberSetting("Background Opacity", 0, 1, 0.05, 1));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
    private final BoolSetting replaceColor = register(new BoolSetting("Replace Own Color", false));
    private final ColorSetting ownColor = register(new ColorSetting("Own Color", 0xFFFFFF));
    private final RenderAccess.Nametag access;

    public NametagModule(GameAccess game, RenderAccess.Nametag access) {
        super(game, "Nametag", "Customize in-world nametags.", Category.RENDER);
        this.access = access;
    }

    public boolean visible(boolean vanilla, Object entity) {
        if (hidden()) return false;
        if (!this.access.isOwn(entity)) return vanilla;
        boolean show = this.showOwn.isOn();
        boolean render = show && this.access.canShowOwn(entity);
        boolean passenger = this.hideWithPassenger.isOn();
        // The passenger lookup runs only when the own tag would render and the passenger option is
        // on, because && short-circuits; in every other case false is passed.
        return NametagStyle.ownVisible(show, render, passenger, render && passenger && this.access.hasPassenger(entity));
    }

    public boolean hidden() {
        // The third argument is false unless hide is off and Hide in F1 is on, so guiHidden is
        // queried only then; the result equals hide || (hideInF1 && guiHidden).
        return NametagStyle.hidden(this.hide.isOn(), this.hideInF1.isOn(), !this.hide.isOn() && this.hideInF1.isOn() && this.access.guiHidden());
    }

    public float backgroundAlpha(float vanilla) {
        return NametagStyle.alpha(vanilla, this.background.isOn(), this.opacity.getFloat());
    }

    public float scale(float vanilla) {
        return vanilla * this.scale.getFloat();
    }

    public void applyScale() {
        float value = this.scale.getFloat();
        // A scale of exactly 1 issues no GL call, which leaves the current matrix unchanged.
        if (value != 1) GL11.glScalef(value, value, value);
    }

    /** Returns the text for vanilla to draw, or null when the nametag text was drawn here already. */
    public String text(Object font, String text, int x, int y, int vanillaColor, Object entity) {
        boolean replace = this.replaceColor.isOn() && this.access.isOwn(entity) && this.access.isDisplayName(entity, text);
        if (!this.shadow.isOn() && !replace) return text;
        if (replace) {
            text = withoutTextColors(text);
            // Color codes become §r before drawing, and only the RGB part of the vanilla color is
            // swapped, so its alpha stays; ownColor must hold an Integer for this cast.
            vanillaColor = withRgb(vanillaColor, (Integer) this.ownColor.get());
        }
        // Drawing here with the shadow flag is why null follows, so the caller skips its own draw.
        this.access.drawText(font, text, x, y, vanillaColor, this.shadow.isOn());
        return null;
    }

    static String withoutTextColors(String text) {
        return TEXT_COLORS.matcher(text).replaceAll("§r");
    }

    static int withRgb(int vanilla, int rgb) {
        return NametagStyle.withRgb(vanilla, rgb);
    }
}
