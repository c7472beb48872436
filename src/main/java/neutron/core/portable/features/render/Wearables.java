/*
 * Bridges the PlayerWearables port to cosmetic models: when enabled it registers itself as the
 * port's source, and the port calls local, remote, cape and blockingShield with a pose. configure
 * rebuilds the local outfit from the Wardrobe settings map, while remote players are described by
 * their shared selection maps. For the local player, assets from LocalCosmeticStore replace built
 * models and are wrapped in geometry that scales and offsets their vertices. Two CosmeticState
 * instances keep body cosmetics and cape sampling apart, and both are reset whenever the player
 * generation number changes.
 */
package neutron.core.portable.features.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import neutron.spi.port.BlockingShieldSource;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;

/** Boundary for local/remote wearable geometry and shared equipment. */
final class Wearables extends RenderFeature implements PlayerWearables.Source, BlockingShieldSource {
    /**
     * Converts the port's pose into the motion input that CosmeticState sampling expects.
     */
    private static ActorMotion motion(PlayerWearables.Pose pose) {
        return new ActorMotion(pose.forward, pose.side, pose.lift,
                pose.stride, pose.crouching, pose.blocking, pose.leftArm);
    }

    /**
     * The cape is absent because it has its own path through cape(); this order is the order of
     * the returned geometry.
     */
    private static final Slot[] SLOTS = {Slot.HEAD, Slot.FACE, Slot.PET,
            Slot.SHIELD, Slot.WINGS};

    private final PlayerWearables port;
    private final LocalCosmeticStore local;
    /**
     * A copy is kept so cape() can rebuild the outfit with Cape forced to "custom".
     */
    private Map<String, Object> settings = Collections.emptyMap();

    private final CosmeticState state = new CosmeticState();
    private final CosmeticState capeState = new CosmeticState();
    private boolean preferCape = true;
    private String customFile;
    private CosmeticModels models;
    private Outfit outfit = Outfit.local(Collections.emptyMap());
    /**
     * Set to -1 so the first player() call always resets both states.
     */
    private long generation = -1;

    Wearables(PlayerWearables port) { this(port, null); }

    Wearables(PlayerWearables port, LocalCosmeticStore local) {
        super("Cosmetics", PlayerWearables.class);
        this.port = port;
        this.local = local;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = new HashMap<>(settings);
        outfit = WardrobeSettings.outfit(settings);
        preferCape = flag(settings, "Prefer Neutron Cape", true);
        Object raw = settings.get("Custom Cape File");
        // Non-null only when the cape slot is "custom"; a missing or non-string setting falls back
        // to "cape.png".
        customFile = "custom".equals(outfit.item(Slot.CAPE))
                ? (raw instanceof String ? (String) raw : "cape.png")
                : null;
    }

    @Override public void tick() { port.tick(); }

    @Override public void enable() { port.setSource(this); }

    @Override public void disable() { port.setSource(null); }

    @Override
    public void reset() {
        // Models are rebuilt lazily, and the -1 generation forces the next call to reset state.
        models = null;
        generation = -1;
        state.clear();
        capeState.clear();
    }

    @Override
    public List<CosmeticGeometry> local(long playerGeneration,
            PlayerWearables.Pose pose) {
        // Must run before sampling so a new player generation resets state first.
        player(playerGeneration);
        return meshes(state.local(outfit, motion(pose), pose.seconds),
                pose.wingsAllowed, pose, true);
    }

    @Override
    public Map<String, String> sharedEquipment() { return outfit.share(); }

    @Override
    public List<CosmeticGeometry> remote(long playerGeneration, UUID actor,
            Map<String, String> selection, PlayerWearables.Pose pose) {
        player(playerGeneration);
        return meshes(state.remote(actor, selection, true, motion(pose), pose.seconds),
                pose.wingsAllowed, pose, false);
    }

    @Override
    public CosmeticGeometry blockingShield(UUID actor,
            Map<String, String> selection, boolean leftArm) {
        // For the local actor (null), a stored shield asset overrides the model and is placed on
        // the hand chosen by leftArm, unscaled and without offset.
        if (actor == null && local != null && local.get(Slot.SHIELD) != null) {
            return localMesh(local.get(Slot.SHIELD),
                    leftArm ? Attachment.LEFT_SHIELD : Attachment.RIGHT_SHIELD,
                    1, 0, 0, 0);
        }
        if (models == null) models = new CosmeticModels();
        // A null actor uses the local outfit; otherwise the outfit is built from the remote
        // selection.
        return models.blockingShield(
                actor == null ? outfit : Outfit.remote(selection), leftArm);
    }

    @Override public boolean preferNeutronCape() { return preferCape; }

    @Override public String customCapeFile() { return customFile; }

    @Override
    public CosmeticGeometry cape(long playerGeneration, UUID actor,
            Map<String, String> selection, PlayerWearables.Pose pose,
            int customFrames) {
        player(playerGeneration);
        // Only the local actor uses a stored cape asset.
        LocalCosmeticStore.Asset asset = actor == null && local != null
                ? local.get(Slot.CAPE)
                : null;
        Outfit activeOutfit = outfit;
        if (asset != null) {
            // Copies the settings with Cape set to "custom" so sampling treats the cape as custom
            // whatever the Wardrobe names, and takes the frame count from the asset image instead
            // of the argument.
            Map<String, Object> authored = new HashMap<>(settings);
            authored.put("Cape", "custom");
            activeOutfit = WardrobeSettings.outfit(authored);
            customFrames = CustomCape.frames(asset.pixels());
        }
        CosmeticPose sampled = actor == null
                ? capeState.local(activeOutfit, motion(pose), pose.seconds)
                : capeState.remote(actor, selection, true, motion(pose),
                        pose.seconds);
        // Nothing sampled means no cape is drawn.
        if (sampled == null) return null;
        if (models == null) models = new CosmeticModels();
        try {
            CosmeticMesh mesh = models.build(Slot.CAPE, sampled, customFrames);
            // With an asset, the built mesh keeps its shape and attachment but is wrapped so its
            // image comes from the asset.
            return asset == null || mesh == null ? mesh
                    : localMesh(asset, mesh, mesh.attachment, 1, 0, 0, 0);
        } catch (IOException failure) {
            // Wrapped because this method declares no checked exception.
            throw new UncheckedIOException(failure);
        }
    }

    private void player(long playerGeneration) {
        // A repeated generation is a no-op; a new one gives both states a fresh object as the
        // local player's identity.
        if (generation == playerGeneration) return;
        generation = playerGeneration;
        state.localPlayer(new Object());
        capeState.localPlayer(new Object());
    }

    private List<CosmeticGeometry> meshes(CosmeticPose pose,
            boolean wingsAllowed, PlayerWearables.Pose actor, boolean isLocal) {
        if (models == null) models = new CosmeticModels();
        List<CosmeticGeometry> result = new ArrayList<>();
        for (Slot slot : SLOTS) {
            // Wings are skipped when the pose disallows them.
            if (slot == Slot.WINGS && !wingsAllowed) continue;
            try {
                LocalCosmeticStore.Asset asset = isLocal && local != null
                        ? local.get(slot) : null;
                if (asset != null) {
                    Attachment attachment = asset.mesh.attachment;
                    if (slot == Slot.SHIELD) {
                        // A local shield shows only while blocking or when the outfit puts it on
                        // the back; blocking with the left arm uses LEFT_SHIELD, otherwise
                        // RIGHT_SHIELD, and not blocking uses BACK_SHIELD.
                        if (!actor.blocking && !outfit.shieldOnBack) continue;
                        attachment = actor.blocking
                                ? (actor.leftArm ? Attachment.LEFT_SHIELD
                                        : Attachment.RIGHT_SHIELD)
                                : Attachment.BACK_SHIELD;
                    }
                    // Only the pet gets the outfit's scale and offsets.
                    float scale = slot == Slot.PET ? outfit.petScale : 1;
                    result.add(localMesh(asset, attachment, scale,
                            slot == Slot.PET ? outfit.petX : 0,
                            slot == Slot.PET ? outfit.petY : 0,
                            slot == Slot.PET ? outfit.petZ : 0));
                } else if (pose != null) {
                    CosmeticMesh mesh = models.build(slot, pose, 0);
                    if (mesh != null && mesh.vertices() > 0) result.add(mesh);
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Collects the images of every stored asset, including the cape; the list is empty when there
     * is no store.
     */
    public List<BufferedImage> localImages() {
        List<BufferedImage> images = new ArrayList<>();
        if (local == null) return images;
        for (Slot slot : Slot.values()) {
            LocalCosmeticStore.Asset asset = local.get(slot);
            if (asset != null) images.add(asset.pixels());
        }
        return images;
    }

    private static CosmeticGeometry localMesh(LocalCosmeticStore.Asset asset,
            Attachment attachment, float scale, float x, float y, float z) {
        return localMesh(asset, asset.mesh, attachment, scale, x, y, z);
    }

    private static CosmeticGeometry localMesh(LocalCosmeticStore.Asset asset,
            CosmeticMesh mesh, Attachment attachment, float scale,
            float x, float y, float z) {
        // The geometry takes its placement from the attachment and returns no texture name,
        // supplying the asset image instead.
        return new CosmeticGeometry() {
            @Override public Part part() { return attachment.part; }
            @Override public float offsetX() { return attachment.x; }
            @Override public float offsetY() { return attachment.y; }
            @Override public float offsetZ() { return attachment.z; }
            @Override public float yawDegrees() { return attachment.yaw; }
            @Override public String texture() { return null; }
            @Override public BufferedImage localImage() { return asset.pixels(); }
            @Override public int vertices() { return mesh.vertices(); }
            @Override public void emit(VertexSink sink) {
                // Each vertex is scaled, then offset: vertex (1,2,0) with scale 2 and offset
                // (0,0.5,0) becomes (2,4.5,0).
                mesh.emit((vx, vy, vz, nx, ny, nz, u, v, rgb, textured) ->
                        sink.vertex(x + vx * scale, y + vy * scale, z + vz * scale,
                                nx, ny, nz, u, v, rgb, textured));
            }
        };
    }
}
