/*
 * Tests MenuStyle against UiTheme palettes, with assertLooksLike comparing the four colours as
 * ARGB ints and the two radii. A new style matches MODERN and reports "Modern". restorePreset
 * switches palettes, and an unknown name falls back to Modern for both preset and base. markCustom
 * renames the preset "Custom" but keeps the base, and restoring "Custom" with a base loads that
 * base's palette. The settings list is checked for names, order and toggle count.
 */
package neutron.core.ui.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.ui.UiTheme;

class MenuStyleTest {
    private static void assertLooksLike(UiTheme expected, MenuStyle style) {
        assertEquals(expected.scrim, style.scrim.argb());
        assertEquals(expected.window, style.window.argb());
        assertEquals(expected.tile, style.tile.argb());
        assertEquals(expected.border, style.border.argb());
        assertEquals(expected.windowRadius, style.windowRadius.getFloat());
        assertEquals(expected.tileRadius, style.tileRadius.getFloat());
    }

    @Test
    void presetsReproduceTheirPalettes() {
        MenuStyle style = new MenuStyle();
        assertLooksLike(UiTheme.MODERN, style);
        assertEquals("Modern", style.preset());
        // A named preset needs no base, so null is passed.
        style.restorePreset("Classic", null);
        assertLooksLike(UiTheme.CLASSIC, style);
        assertTrue(style.isClassic());
        // The base "Classic" is ignored for an unknown name; the style resets to Modern, and
        // base() then reports Modern too.
        style.restorePreset("unknown", "Classic");
        assertLooksLike(UiTheme.MODERN, style);
        assertEquals("Modern", style.base());
    }

    @Test
    void customStyleRemembersItsBase() {
        MenuStyle style = new MenuStyle();
        style.restorePreset("Classic", null);
        style.markCustom();
        // A second markCustom must not turn "Custom" into the base, and the base stays Classic.
        style.markCustom();
        assertEquals("Custom", style.preset());
        assertEquals("Classic", style.base());
        assertTrue(style.isClassic());
        // A saved custom style restores its base palette, then keeps the preset name.
        MenuStyle loaded = new MenuStyle();
        loaded.restorePreset("Custom", "Classic");
        assertLooksLike(UiTheme.CLASSIC, loaded);
        assertEquals("Custom", loaded.preset());
        // isClassic follows the base palette, not the preset name.
        assertTrue(loaded.isClassic());
    }

    @Test
    void settingsAreTheSavedStyleKeys() {
        MenuStyle style = new MenuStyle();
        List<String> names = new ArrayList<>();
        int toggles = 0;
        for (Setting<?> setting : style.settings) {
            names.add(setting.getName());
            if (setting instanceof BoolSetting) toggles++;
        }
        // Order matters here because the list is compared as a sequence.
        assertEquals(Arrays.asList("Auto scale", "Menu scale", "Window radius", "Tile radius",
                "Scrim color", "Scrim opacity (%)", "Window color", "Window opacity (%)",
                "Tile color", "Tile opacity (%)", "Tile border color", "Tile border opacity (%)"), names);
        // The Interface page adds the accent after each toggle and the reopen toggle itself.
        assertEquals(1, toggles);
        // reopenModuleSettings is a field of the style but is kept out of settings.
        assertFalse(style.settings.contains(style.reopenModuleSettings));
    }
}
