/*
 * Turns the current settings map into an Outfit, builds a mesh per slot from catalogue items or
 * local assets, and passes them to the WardrobePreview renderer. prepare() must run before
 * catalogue, thumbnail or draw, because those read the outfit, equipped models and last settings
 * it sets; it rebuilds the outfit only when the settings map changes. Previews of items not worn
 * are built from a copy of the settings with one item swapped in, kept in a small cache, and ids
 * whose build failed are never retried. release() drops all of it and the renderer.
 */
package neutron.core.portable.menu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import neutron.core.cosmetics.CustomCape;
import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.ActorMotion;
import neutron.core.portable.cosmetics.Attachment;
import neutron.core.portable.cosmetics.CosmeticMesh;
import neutron.core.portable.cosmetics.CosmeticModels;
import neutron.core.portable.cosmetics.CosmeticPose;
import neutron.core.portable.cosmetics.CosmeticState;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.cosmetics.Outfit;
import neutron.core.portable.features.render.WardrobeSettings;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.port.WardrobePreview;

/** 3D wardrobe preview of the outfit described by the current settings. */
public final class WardrobeView {
    /**
     * HOLD_SHIELD differs from STILL only by its last two flags being true.
     */
    private static final ActorMotion STILL = new ActorMotion(0f, 0f, 0f, 0f, false, false, false);
    private static final ActorMotion HOLD_SHIELD = new ActorMotion(0f, 0f, 0f, 0f, false, true, true);

    private final Map<Slot, WardrobePreview.Model> equipped = new EnumMap<>(Slot.class);
    /**
     * Ids whose mesh build threw; skipped by model() and catalogue() until release().
     */
    private final Set<String> failed = new HashSet<>();
    private int capeFrames;
    /**
     * Access-ordered, so reads refresh an entry; inserting the 49th entry drops the least recently
     * used one. It is emptied whenever the settings change.
     */
    private final Map<String, WardrobePreview.Model> catalogueModels
            = new LinkedHashMap<String, WardrobePreview.Model>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, WardrobePreview.Model> eldest) {
            return size() > 48;
        }
    };
    private float yaw;
    private final WardrobePreview renderer;
    private final Supplier<Map<String, Object>> settings;
    private final Host host;
    private final LocalCosmeticStore local;
    private final CosmeticState state = new CosmeticState();
    private CosmeticModels models;
    private Map<String, Object> lastSettings;
    private Outfit outfit;

    public WardrobeView(WardrobePreview renderer,
                        Supplier<Map<String, Object>> settings, Host host) {
        this(renderer, settings, host, null);
    }

    public WardrobeView(WardrobePreview renderer, Supplier<Map<String, Object>> settings,
                        Host host, LocalCosmeticStore local) {
        this.renderer = renderer;
        this.settings = settings;
        this.host = host;
        this.local = local;
    }

    /** Rebuilds the outfit when the settings changed and refreshes the equipped models. */
    void prepare() { prepare(false); }

    /**
     * Time comes from System.nanoTime in seconds and drives the animated pose. A copy of the
     * settings is kept, so a later change to the supplied map is still seen as different.
     */
    void prepare(boolean useCustomCape) {
        if (models == null) models = new CosmeticModels();
        double seconds = System.nanoTime() * 1.0e-9;
        Map<String, Object> values = settings.get();
        if (!values.equals(lastSettings)) {
            catalogueModels.clear();
            lastSettings = new HashMap<>(values);
            outfit = WardrobeSettings.outfit(values);
        }
        // Uses "cape.png" when the setting is absent; a non-string value sends null. The custom
        // cape goes to the renderer when asked for or when the outfit's cape is "custom", and the
        // returned frame count feeds every mesh build.
        Object file = values.getOrDefault("Custom Cape File", "cape.png");
        capeFrames = renderer.customCape(useCustomCape || "custom".equals(outfit.item(Slot.CAPE))
                                         ? file instanceof String ? (String) file : null : null);
        // A shield worn on the back uses the still pose; otherwise the shield-holding pose.
        CosmeticPose pose = state.preview(outfit, outfit.shieldOnBack ? STILL : HOLD_SHIELD, seconds);
        equipped.clear();
        for (Slot slot : Slot.values()) {
            // A local asset for a slot replaces that slot's catalogue item; a null model leaves
            // the slot empty.
            LocalCosmeticStore.Asset localAsset = local == null ? null : local.get(slot);
            WardrobePreview.Model item = localAsset == null ? model(slot, pose, capeFrames, outfit.item(slot))
                    : localModel(slot, localAsset, values, seconds);
            if (item != null) equipped.put(slot, item);
        }
    }

    /**
     * A local cape is rebuilt from the image's frames with a pose for an outfit whose cape is set
     * to "custom"; other slots use the asset's own mesh. The model returns its image directly and
     * no texture name.
     */
    private WardrobePreview.Model localModel(Slot slot, LocalCosmeticStore.Asset asset,
                                             Map<String, Object> values, double seconds) {
        BufferedImage image = asset.pixels();
        CosmeticMesh mesh = asset.mesh;
        if (slot == Slot.CAPE) {
            Map<String, Object> previewValues = new HashMap<>(values);
            previewValues.put("Cape", "custom");
            Outfit capeOutfit = WardrobeSettings.outfit(previewValues);
            CosmeticPose capePose = state.preview(capeOutfit, STILL, seconds);
            try { mesh = models.build(Slot.CAPE, capePose, CustomCape.frames(image)); }
            catch (IOException failure) { return null; }
        }
        // Missing or empty meshes give no model rather than an empty one.
        if (mesh == null || mesh.vertices() == 0) return null;
        CosmeticMesh selectedMesh = mesh;
        return new WardrobePreview.Model() {
            @Override public WardrobePreview.Slot slot() { return WardrobePreview.Slot.valueOf(slot.name()); }
            @Override public String texture() { return null; }
            @Override public BufferedImage localImage() { return image; }
            @Override public boolean onBack() { return selectedMesh.attachment == Attachment.BACK_SHIELD; }
            @Override public boolean rightArm() { return selectedMesh.attachment == Attachment.RIGHT_SHIELD; }
            @Override public void emit(WardrobePreview.Vertex sink) { selectedMesh.emit(sink::vertex); }
        };
    }

    /**
     * The mesh comes from the slot and pose; the id is used only to remember and log failures.
     */
    private WardrobePreview.Model model(Slot slot, CosmeticPose pose, int capeFrames, String id) {
        if (pose == null || id == null || failed.contains(id)) return null;
        try {
            CosmeticMesh mesh = models.build(slot, pose, capeFrames);
            if (mesh == null || mesh.vertices() == 0) return null;
            return new WardrobePreview.Model() {
                @Override public WardrobePreview.Slot slot() { return WardrobePreview.Slot.valueOf(slot.name()); }
                @Override public String texture() { return mesh.texture(); }
                @Override public boolean rightArm() { return mesh.attachment == Attachment.RIGHT_SHIELD; }
                @Override public boolean onBack() { return mesh.attachment == Attachment.BACK_SHIELD; }
                @Override public void emit(WardrobePreview.Vertex sink) { mesh.emit(sink::vertex); }
            };
        } catch (IOException failure) {
            failed.add(id);
            if (host != null) host.log("Cannot preview " + id, failure);
            return null;
        }
    }

    /** Draws an isolated catalogue preview, or the active equipment when chosen. */
    boolean catalogue(Canvas canvas, Slot slot, String id, float x, float y,
                      float size, float radius) {
        WardrobePreview.Model selectedModel = null;
        if (slot != null) {
            // The worn item reuses the equipped model; others are built with a fresh state at time
            // 0, so catalogue previews do not animate. The swapped key is the capitalised slot
            // key, such as "Cape". "custom" is never cached, since it follows the cape file.
            if (id.equals(outfit.item(slot))) selectedModel = equipped.get(slot);
            else {
                selectedModel = catalogueModels.get(id);
                if (selectedModel == null && !failed.contains(id)) {
                    Map<String, Object> option = new HashMap<>(lastSettings);
                    option.put(WardrobeSurface.title(slot.key), id);
                    Outfit optionOutfit = WardrobeSettings.outfit(option);
                    CosmeticPose inventoryPose = new CosmeticState()
                            .preview(optionOutfit, HOLD_SHIELD, 0.0);
                    selectedModel = model(slot, inventoryPose, capeFrames, id);
                    if (selectedModel != null && !"custom".equals(id))
                        catalogueModels.put(id, selectedModel);
                }
            }
        }
        if (selectedModel == null) return false;
        // The preview size from the surface is not passed; the radius argument and 20 are.
        renderer.item(canvas, selectedModel, x, y, radius, 20f);
        return true;
    }

    /**
     * Stored normalised and used by both the full outfit and thumbnails.
     */
    void yaw(float value) { yaw = PreviewRotation.normalize(value); }

    void draw(Canvas canvas, float cx, float baseY, float scale) {
        // The renderer gets a copy of the equipped models, not the live map view.
        renderer.outfit(canvas, new ArrayList<>(equipped.values()), cx, baseY, scale, yaw);
    }

    void draw(Canvas canvas, float cx, float baseY) { draw(canvas, cx, baseY, 1.5f); }

    /** Draws the equipped item of the named slot when it matches the given id. */
    boolean thumbnail(Canvas canvas, String setting, String id, float x, float y) {
        // Draws only when the setting name matches a slot key ignoring case and the id is the one
        // worn, at scale 45/70 offset 18 pixels into the cell.
        for (Slot slot : Slot.values()) {
            if (!slot.key.equalsIgnoreCase(setting) || !id.equals(outfit.item(slot))) continue;
            WardrobePreview.Model item = equipped.get(slot);
            if (item == null) return false;
            renderer.item(canvas, item, x + 18, y + 18, 45f / 70f, yaw);
            return true;
        }
        return false;
    }

    /** Drops cached models and releases the renderer. */
    void release() {
        // Does nothing if prepare never ran; afterwards, a null models and last settings make the
        // next prepare rebuild everything.
        if (models == null) return;
        state.clearPreview();
        equipped.clear();
        failed.clear();
        catalogueModels.clear();
        models = null;
        lastSettings = null;
        outfit = null;
        renderer.release();
    }
}
