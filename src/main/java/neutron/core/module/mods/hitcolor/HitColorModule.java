/*
 * Holds the colour, opacity and armour settings and, while enabled, gives the renderer a
 * four-float RGBA buffer in place of its default hurt colour. When the module is off or the entity
 * is not hurt, the caller's own buffer comes back untouched. Otherwise a single direct buffer,
 * created on first use, is overwritten and returned, so every call hands back the same object.
 */
package neutron.core.module.mods.hitcolor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import neutron.core.features.hitcolor.HitTint;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

/**
 * Changes the colour living entities flash when struck. This module holds the
 * settings and the on/off switch; {@link #tint} supplies the colour buffer.
 */
public final class HitColorModule extends Module {

    private final ColorSetting color;
    private final NumberSetting opacity;
    private final BoolSetting armor;

    private FloatBuffer rgba;

    public HitColorModule(GameAccess game) {
        super(game, "Hit Color", "Changes the damage tint on living entities.", Category.RENDER);
        this.color = register(new ColorSetting("Color", 0x990000));
        // The value is a percentage, which HitTint.opacity() divides by 100.
        this.opacity = register(new NumberSetting("Opacity", 0.0, 100.0, 1.0, 40.0));
        this.armor = register(new BoolSetting("Color Armor", true));
    }

    public boolean colorArmor() {
        return armor.isOn();
    }

    public FloatBuffer tint(FloatBuffer defaultColor, boolean hurtTime) {
        if (!isEnabled() || !hurtTime) return defaultColor;

        if (rgba == null) {
            // Sixteen bytes hold the four floats in red, green, blue, alpha order.
            rgba = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        // The conversions live in HitTint; here the normalised floats are laid into
        // the native-order buffer.
        HitTint tint = HitTint.fromSettings(color.get(), opacity.getFloat());
        // Absolute puts leave the buffer's position at 0, so the returned buffer is read from its
        // start.
        rgba.put(0, tint.red());
        rgba.put(1, tint.green());
        rgba.put(2, tint.blue());
        rgba.put(3, tint.opacity());
        return rgba;
    }
}
