/*
 * One wearer's cosmetics: the item worn in each slot and the appearance values, read from a flat
 * string map keyed by slot keys and OutfitAppearance keys. local accepts the local-only "custom"
 * cape; remote keeps only shareable ids. The appearance fields are the Frame values that
 * OutfitAppearance.configure scales out of the map, and apply writes the same values into a Frame.
 * share gives back the shareable items with the appearance values that differ from the defaults.
 */
package neutron.core.portable.cosmetics;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.Frame;
import neutron.core.cosmetics.OutfitAppearance;
import neutron.core.cosmetics.Slot;
import neutron.core.features.cosmetics.CosmeticsPolicy;

/** Immutable outfit of one wearer. */
public final class Outfit {
	private final Map<Slot, String> items = new EnumMap<>(Slot.class);
	private final Map<String, String> appearance = new HashMap<>();
	public final int color;
	public final boolean wavy;
	public final int segments;
	public final boolean shieldOnBack;
	public final float petScale;
	public final float petX;
	public final float petY;
	public final float petZ;

	private Outfit(Map<?, ?> values, boolean localPlayer) {
		for (Slot slot : Slot.values()) {
			String id = CosmeticsPolicy.item(slot, values.get(slot.key), localPlayer);
			if (id != null) items.put(slot, id);
		}
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			if (entry.getKey() instanceof String && entry.getValue() instanceof String)
				appearance.put((String) entry.getKey(), (String) entry.getValue());
		}
		Frame scaled = new Frame();
		apply(scaled);
		color = scaled.color;
		wavy = scaled.wavy;
		segments = scaled.segments;
		shieldOnBack = scaled.shieldOnBack;
		petScale = scaled.petSize;
		petX = scaled.petX;
		petY = scaled.petY;
		petZ = scaled.petZ;
	}

	/** The local player's outfit from the wardrobe values. */
	public static Outfit local(Map<?, ?> values) {
		return new Outfit(values == null ? Collections.emptyMap() : values, true);
	}

	/** Another player's outfit from their shared equipment map. */
	public static Outfit remote(Map<?, ?> equipment) {
		return new Outfit(equipment == null ? Collections.emptyMap() : equipment, false);
	}

	/** The id worn in the slot, or null when the slot is empty or its value is not accepted. */
	public String item(Slot slot) {
		return items.get(slot);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void apply(Frame frame) {
		OutfitAppearance.configure(frame, appearance);
	}

	/** Shareable items keyed by slot key, plus non-default appearance values; empty when none. */
	public Map<String, String> share() {
		Map<String, String> shared = new LinkedHashMap<>();
		items.forEach((slot, id) -> {
			if (Catalog.shareable(slot, id)) shared.put(slot.key, id);
		});
		OutfitAppearance.copy(appearance, shared);
		return shared;
	}
}
