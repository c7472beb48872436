/*
 * Swaps a block's face quads for precomputed variant quads, picking a variant from the block
 * position and side, and reaches the game only through reflection. onEnable resolves the bindings.
 * onTick reads a new atlas snapshot only when the stone sprite object changes, then asks the
 * renderer to refresh. faces runs on the meshing path and reads the volatile snapshot without
 * locking. Any reflective failure leaves quads unchanged.
 */
package neutron.core.module.visual;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.portable.features.render.NaturalTextureRules;

/**
 * Varies the orientation of natural block textures per block and face.
 * Fails soft: any reflective mismatch leaves {@link #current} null, and
 * {@link #faces} then returns the original quad list untouched.
 */
public final class NaturalTextures extends Module {

    static final String NAME = "Natural Textures";

    /** {@code Minecraft} instance the reflective bindings operate on. */
    private final Object minecraft;

    /** Member mappings used to resolve the reflective bindings; may be null. */
    private final Mappings mappings;

    /** Resolved reflective members, created at enable-time. */
    private NaturalTextureBindings bindings;

    /**
     * The {@code minecraft:blocks/stone} sprite of the atlas {@link #current}
     * was read from. Used as a generation stamp so {@link #onTick} only
     * re-reads the atlas after it has changed.
     */
    private Object stoneSprite;

    /**
     * Snapshot of the current atlas, written or nulled by
     * {@link #onTick}/{@link #onDisable} and read by {@link #faces}. Null
     * whenever no atlas has been fully read, making {@link #faces} a no-op.
     */
    private volatile NaturalTextureAtlas current;

    public NaturalTextures(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME, "Vary the orientation of natural block textures.", Category.RENDER);
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    @Override
    protected void onEnable() {
        // Without a game instance or mappings, bindings stay null, so onTick and faces both do
        // nothing.
        if (minecraft == null || mappings == null) return;
        try {
            bindings = new NaturalTextureBindings(this.minecraft.getClass().getClassLoader(), mappings);
            // This is called only after bindings is assigned, so the first read can use them.
            onTick();          // pick up the atlas immediately if the world is already loaded
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failed resolution leaves the module enabled but inert, not failing.
            bindings = null;
        }
    }

    @Override
    public void onTick() {
        // Copying to a local keeps a concurrent onDisable, which nulls bindings, from causing a
        // null dereference partway through.
        NaturalTextureBindings cur = bindings;
        if (cur == null) return;
        try {
            Object atlas = cur.atlas.invoke(minecraft);
            if (atlas == null) return;
            Object stone = cur.sprite.invoke(atlas, "minecraft:blocks/stone");
            // The sprite is compared by identity: the same object means the same atlas. A null
            // atlas returns earlier and keeps the previous snapshot.
            if (stone == stoneSprite) return;          // same atlas as the one already read
            boolean wasEnabled = current != null;
            // Clearing first means faces passes quads through while the new atlas is read, so it
            // never mixes an old snapshot with new sprites.
            current = null;
            stoneSprite = stone;
            try {
                current = cur.readAtlas(minecraft, atlas);
            } finally {
                // A refresh is needed when varied quads may exist now or may have been drawn
                // before; if neither is true it is skipped. The finally block still refreshes when
                // readAtlas throws after the old snapshot was dropped.
                if (wasEnabled || current != null) cur.refresh(minecraft);
            }
        } catch (Exception | LinkageError e) {
            // stoneSprite was already set before readAtlas, so a failing atlas is not retried
            // every tick.
            current = null;
        }
    }

    @Override
    protected void onDisable() {
        // A refresh is only worth doing if varied quads could have been emitted.
        boolean clear = current != null;
        current = null;
        stoneSprite = null;
        try {
            if (clear && bindings != null) bindings.refresh(minecraft);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Keep disabled state independent of reflective refresh failures.
        } finally {
            // Bindings are dropped in every case, so the next enable resolves them again.
            bindings = null;
        }
    }

    /**
     * Returns {@code quads} with natural-texture faces replaced by their
     * rotated variants. Returns {@code quads} untouched when the module has no
     * atlas, the input is empty, or nothing changes. A single-quad list with a
     * change yields the variant's prepared singleton list; otherwise changes
     * go into an ArrayList copy.
     */
    public List<?> faces(Object world, Object blockState, Object blockPos, Object dir,
                         List<?> quads) {
        // The volatile field is read once so the whole call uses one snapshot.
        NaturalTextureAtlas cur = current;
        if (cur == null || quads == null || quads.isEmpty() || blockPos == null
                || !(dir instanceof Enum)) {
            return quads;
        }
        List<Object> modifiedQuads = null;
        try {
            int side = ((Enum<?>) dir).ordinal();
            if (side >= 6) return quads;               // only the six block faces are varied
            // A value of -1 means not yet computed, so the block position is read reflectively
            // only once a quad actually has variants.
            int hash = -1;
            for (int i = 0; i < quads.size(); i++) {
                Object quad = quads.get(i);
                NaturalTextureAtlas.Variants variants = cur.variants(quad, dir);
                if (variants == null) continue;
                if (hash == -1) {
                    Method[] xyz = cur.bindings.xyz;
                    hash = variation(
                            (Integer) xyz[0].invoke(blockPos),
                            (Integer) xyz[1].invoke(blockPos),
                            (Integer) xyz[2].invoke(blockPos), side);
                }
                // The mask selects a variant index; for example, mask 3 with hash 6 gives offset
                // 2. Offset 0 keeps the original quad.
                int offset = hash & variants.mask;
                if (offset == 0) continue;
                // A lone changed quad returns the prepared singleton list, so nothing is
                // allocated.
                if (quads.size() == 1) return variants.singletons[offset];
                Object replacement = variants.quads[offset];
                // The list is copied on the first change, so the caller's list is never mutated.
                if (modifiedQuads == null) modifiedQuads = new ArrayList<Object>(quads);
                modifiedQuads.set(i, replacement);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure mid-loop discards the partial copy.
            return quads;
        }
        return modifiedQuads == null ? quads : modifiedQuads;
    }

    /** Deterministic per-(block, face) variation value. */
    static int variation(int x, int y, int z, int face) {
        // Both render paths delegate here, so they choose identical variants.
        return NaturalTextureRules.variation(x, y, z, face);
    }
}
