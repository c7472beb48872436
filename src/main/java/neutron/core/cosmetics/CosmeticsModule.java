/*
 * Exposes the Wardrobe selections as module settings and shares them as a string map. Each slot
 * gets one mode setting, which holds its catalog ids plus "none"; other settings hold the custom
 * cape file, cape cloth, shield, colour and pet placement values. Whenever one of these changes
 * (except the custom file and the prefer-cape flag), the selection is rebuilt and pushed to the
 * consumer given to shareWith. The same happens when the module is enabled or disabled or the sink
 * is set. The bound runtime is told each tick whether the game is in a world and is cleared on
 * disable. configure copies the same values, unscaled, into a Frame for local rendering.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;

public final class CosmeticsModule extends Module {
    private static final String NONE = "none";
    /**
     * Filled for every slot in the constructor, so a lookup returns null only for a null slot.
     */
    private final EnumMap<Slot, ModeSetting> equipment = new EnumMap<>(Slot.class);
    private final BoolSetting preferNeutron;
    private final StringSetting customFile;
    private CosmeticsRuntime runtime;
    /**
     * The default source yields null, so previewSkin() returns null until previewSkins supplies a
     * source.
     */
    private PreviewSkin.Source previewSkins = () -> null;
    private File dataDirectory;
    private Consumer<Map<String, String>> shareEquipment;

    private final ModeSetting capeStyle;
    private final NumberSetting intensity;
    private final NumberSetting wind;
    private final NumberSetting segments;
    private final BoolSetting shieldOnBack;
    private final ColorSetting color;
    private final NumberSetting petSize;
    private final NumberSetting petX;
    private final NumberSetting petY;
    private final NumberSetting petZ;

    public CosmeticsModule(GameAccess game) {
        super(game, "Cosmetics",
                "Preview and equip player cosmetics in the Wardrobe.",
                Category.RENDER, true);
        for (Slot s : Slot.values()) {
            String[] items = Catalog.ids(s);
            // The options are "none" followed by the catalog ids: ids {"a","b"} give
            // {"none","a","b"}, with "none" as the default.
            String[] opts = new String[items.length + 1];
            opts[0] = NONE;
            System.arraycopy(items, 0, opts, 1, items.length);
            // Builds the display name from the enum constant, so HEAD becomes "Head".
            String name = s.name().substring(0, 1)
                    + s.name().substring(1).toLowerCase(Locale.ROOT);
            equipment.put(s, register(new ModeSetting(name, opts, NONE)));
        }
        preferNeutron = register(new BoolSetting("Prefer Neutron Cape", true));
        customFile = register(new StringSetting("Custom Cape File", "cape.png",
                255, false, "cape.png", CosmeticsModule::isCapeFilename));
        capeStyle = register(new ModeSetting("Cape Style",
                new String[] {"Wavy", "Static"}, "Wavy"));
        intensity = register(new NumberSetting("Cloth Intensity",
                0, 2, 0.1, 1));
        wind = register(new NumberSetting("Wind Strength",
                0, 2, 0.1, 1));
        segments = register(new NumberSetting("Cloth Segments",
                4, 24, 1, 12));
        shieldOnBack = register(new BoolSetting("Shield on Back", false));
        color = register(new ColorSetting("Color", 0xFFFFFF));
        petSize = register(new NumberSetting("Pet Size", 0.5, 2, 0.05, 1));
        petX = register(new NumberSetting("Pet X", -8, 8, 0.25, 0));
        petY = register(new NumberSetting("Pet Y", -8, 8, 0.25, 0));
        petZ = register(new NumberSetting("Pet Z", -8, 8, 0.25, 0));
        // Runs after every register call so each setting gets a listener; the custom file and
        // prefer-cape flag are skipped because publishEquipment never reads them.
        for (Setting<?> setting : getSettings()) {
            if (setting != customFile && setting != preferNeutron) {
                setting.onChange(this::publishEquipment);
            }
        }
    }

    void shareWith(Consumer<Map<String, String>> equipmentSink) {
        shareEquipment = equipmentSink;
        // Publishes at once so the new sink receives the current state without waiting for a
        // setting change.
        publishEquipment();
    }

    @Override protected void onEnable() { publishEquipment(); }

    void bindRuntime(CosmeticsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override protected void onDisable() {
        if (runtime != null) runtime.clearWearers();
        // If isEnabled already reports false here, the published map is empty, which clears the
        // shared outfit.
        publishEquipment();
    }

    @Override public void onTick() {
        if (runtime != null) {
            // A missing game counts as not in a world.
            runtime.checkLocalPlayer(game != null && game.isInWorld());
        }
    }

    private void publishEquipment() {
        // Nothing is built until shareWith has supplied a sink.
        if (shareEquipment == null) return;
        Map<String, String> selection = new LinkedHashMap<>();
        if (isEnabled()) {
            for (Slot slot : Slot.values()) {
                String id = item(slot);
                // Only ids that Catalog.shareable accepts are included, keyed by the slot's key.
                if (Catalog.shareable(slot, id))
                    selection.put(slot.key, id);
            }
        }
        // Appearance values are added only alongside at least one item, so a disabled or empty
        // outfit publishes an empty map.
        if (!selection.isEmpty()) {
            OutfitAppearance.COLOR.write(selection,
                    ((Integer) color.get()) & 0xFFFFFF);
            if (selection.containsKey("cape")) {
                OutfitAppearance.RIGID.write(selection,
                        "Static".equals(capeStyle.get()) ? 1 : 0);
                // Floats are scaled to integers so they survive a string map: intensity 1.3 times
                // 10 gives 13, matching the 0.1 setting step.
                OutfitAppearance.CLOTH.write(selection,
                        Math.round(intensity.getFloat() * 10));
                OutfitAppearance.WIND.write(selection,
                        Math.round(wind.getFloat() * 10));
                // Segments are held as a Double and truncated to an int, for example 12.0 becomes
                // 12.
                OutfitAppearance.SEGMENTS.write(selection,
                        ((Double) segments.get()).intValue());
            }
            if (selection.containsKey("shield"))
                OutfitAppearance.BACK.write(selection,
                        shieldOnBack.isOn() ? 1 : 0);
            if (selection.containsKey("pet")) {
                // Size is scaled by 20 to fit its 0.05 step (1.25 gives 25), and offsets by 4 to
                // fit their 0.25 step (-2.75 gives -11).
                OutfitAppearance.SIZE.write(selection,
                        Math.round(petSize.getFloat() * 20f));
                OutfitAppearance.X.write(selection,
                        Math.round(petX.getFloat() * 4f));
                OutfitAppearance.Y.write(selection,
                        Math.round(petY.getFloat() * 4f));
                OutfitAppearance.Z.write(selection,
                        Math.round(petZ.getFloat() * 4f));
            }
        }
        shareEquipment.accept(selection);
    }

    void previewSkins(PreviewSkin.Source source) { previewSkins = source; }

    public PreviewSkin previewSkin() { return previewSkins.get(); }

    public File dataDirectory() { return dataDirectory; }

    public void setDataDirectory(File directory) { dataDirectory = directory; }

    /**
     * Requires a .png name with at least one character before the extension, and rejects slashes,
     * backslashes and colons so the value stays a bare file name. For example, "cape.png" passes
     * and ".png" fails.
     */
    private static boolean isCapeFilename(String value) {
        return value.length() > 4
                && value.toLowerCase(Locale.ROOT).endsWith(".png")
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && value.indexOf(':') < 0;
    }

    public String item(Slot slot) {
        ModeSetting setting = equipment.get(slot);
        // Unknown slots read as "none".
        return setting == null ? NONE : (String) setting.get();
    }

    /** Equip a slot by setting its mode value to the given id. */
    public void equip(Slot slot, String id) {
        ModeSetting setting = equipment.get(slot);
        // A slot without a setting is ignored.
        if (setting != null) setting.fromJson(id);
    }

    /** Copy the appearance settings into a frame's fields. */
    public void configure(Frame frame) {
        // This is the inverse of the RIGID flag that gets shared; the values here are not scaled.
        frame.wavy = "Wavy".equals(capeStyle.get());
        frame.intensity = intensity.getFloat();
        frame.wind = wind.getFloat();
        frame.segments = ((Double) segments.get()).intValue();
        frame.shieldOnBack = shieldOnBack.isOn();
        frame.color = ((Integer) color.get()) & 0xFFFFFF;
        frame.petSize = petSize.getFloat();
        frame.petX = petX.getFloat();
        frame.petY = petY.getFloat();
        frame.petZ = petZ.getFloat();
    }

    public boolean preferNeutron() { return preferNeutron.isOn(); }

    public String customFile() { return (String) customFile.get(); }
}
