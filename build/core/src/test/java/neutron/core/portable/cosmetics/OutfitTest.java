/*
 * Tests how Outfit reads raw value maps. Outfit.local keeps catalog items and the "custom" cape;
 * Outfit.remote drops the custom cape. "none", an item the test treats as outside the catalog, and
 * non-string values give no item. Appearance values are parsed with fallbacks, and apply copies
 * them into a Frame. WardrobeSettings.outfit turns named settings into an Outfit whose share()
 * sends only shareable items, plus appearance values that differ from the defaults.
 */
package neutron.core.portable.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.core.cosmetics.Frame;
import neutron.core.cosmetics.Slot;
import neutron.core.portable.features.render.WardrobeSettings;

class OutfitTest {
    @Test
    void keepsOnlyCatalogItemsAndTheCustomCapeLocally() {
        Map<String, Object> values = new HashMap<>();
        values.put("cape", "custom");
        values.put("head", "cap");
        values.put("face", "none");
        values.put("pet", "dragon");
        // A number instead of a string gives no item.
        values.put("wings", 7);
        Outfit local = Outfit.local(values);
        assertEquals("custom", local.item(Slot.CAPE));
        assertEquals("cap", local.item(Slot.HEAD));
        assertNull(local.item(Slot.FACE));
        assertNull(local.item(Slot.PET));
        assertNull(local.item(Slot.WINGS));
        Outfit remote = Outfit.remote(values);
        assertNull(remote.item(Slot.CAPE));
        assertEquals("cap", remote.item(Slot.HEAD));
        // Colour alone does not make a remote outfit non-empty once the custom cape is dropped.
        assertTrue(Outfit.remote(Map.of("cape", "custom", "color", "255")).isEmpty());
        assertFalse(local.isEmpty());
    }

    @Test
    void scalesAppearanceLikeTheFrameAndFallsBackOutOfRange() {
        // Colour is a decimal string, and "16711680" is 0xFF0000.
        Outfit outfit = Outfit.remote(Map.of("pet", "wisp", "color", "16711680", "rigid", "1",
                "segments", "30", "onBack", "1", "petScale", "30", "petX", "-10", "petY", "x", "petZ", "8"));
        assertEquals(0xFF0000, outfit.color);
        // rigid "1" turns wavy off.
        assertFalse(outfit.wavy);
        assertEquals(12, outfit.segments);
        assertTrue(outfit.shieldOnBack);
        assertEquals(1.5F, outfit.petScale);
        // Stored integers come back scaled down: petScale "30" becomes 1.5, and the offsets "-10"
        // and "8" become -2.5 and 2.
        assertEquals(-2.5F, outfit.petX);
        // The unreadable "x" falls back to 0 instead of failing the whole outfit.
        assertEquals(0F, outfit.petY);
        assertEquals(2F, outfit.petZ);
        Frame frame = new Frame();
        outfit.apply(frame);
        assertEquals(outfit.segments, frame.segments);
        assertEquals(outfit.petScale, frame.petSize);
        assertFalse(frame.wavy);
        // An empty map gives no items, white colour, a wavy cape and pet scale 1.
        Outfit defaults = Outfit.local(Map.of());
        assertTrue(defaults.isEmpty());
        assertEquals(0xFFFFFF, defaults.color);
        assertTrue(defaults.wavy);
        assertEquals(1F, defaults.petScale);
    }

    @Test
    void wardrobeSettingsShareOnlyShareableItemsAndChangedAppearance() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("Cape", "custom");
        settings.put("Head", "nomad");
        settings.put("Pet", "none");
        // The ARGB value 0xFF00FF00 is shared as "65280", which is 0x00FF00, so the alpha byte
        // does not go out.
        settings.put("Color", 0xFF00FF00);
        // The "Static" cape style is shared as rigid "1".
        settings.put("Cape Style", "Static");
        // A double 16.0 is accepted and comes out as the int 16.
        settings.put("Cloth Segments", 16.0);
        settings.put("Pet Size", 1.25);
        Outfit outfit = WardrobeSettings.outfit(settings);
        assertEquals("custom", outfit.item(Slot.CAPE));
        assertEquals(16, outfit.segments);
        assertEquals(1.25F, outfit.petScale);
        // The custom cape and pet "none" are absent. The head and every changed appearance value
        // go out, with pet size 1.25 encoded as "25".
        assertEquals(Map.of("head", "nomad", "color", "65280", "rigid", "1", "segments", "16", "petScale", "25"),
                outfit.share());
        // Nothing shareable worn: no appearance values go out either.
        settings.put("Head", "none");
        assertEquals(Map.of(), WardrobeSettings.outfit(settings).share());
    }
}
