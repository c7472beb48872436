/*
 * Redirects the textures of grass block side quads so the sides blend into adjoining grass or
 * snow, driven by two settings. Each tick resolves five sprites from the atlas through
 * BetterTerrainBindings. When the sprites or settings change, it publishes a new immutable Surface
 * and asks for a rebuild. faces is called with the quads for one block face; it reads that
 * volatile Surface once and returns either the original list or a remapped one. A Surface owns the
 * sprite bounds and a small cache of converted lists, so any change discards the cache. Reflective
 * or runtime failures fall back to the untouched quads.
 */
package neutron.core.module.visual;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.features.betterterrain.TerrainBlend;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;

public final class BetterTerrain extends Module {
    static final String NAME = "Better Grass and Snow";
    private final ModeSetting grassMode = register(new ModeSetting("Better Grass", new String[]{"Off", "Fast", "Fancy"}, "Fancy"));
    private final BoolSetting snow = register(new BoolSetting("Better Snow", true));
    private final Object minecraft;
    private final Mappings mappings;
    /**
     * Null until onEnable succeeds and again after onDisable; onTick does nothing while it is
     * null.
     */
    private BetterTerrainBindings bindings;
    /**
     * Volatile so that callers of faces see a whole Surface or null; readers copy it to a local
     * once and compare it again before returning a replacement.
     */
    private volatile Surface surface;

    public BetterTerrain(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME, "Blend grass and snowy grass sides into adjoining terrain.", Category.RENDER);
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    @Override
    protected void onEnable() {
        if (minecraft == null || mappings == null) {
            return;
        }
        try {
            // If the bindings cannot be built, bindings stays null and the module stays inert
            // while enabled; the immediate onTick builds the first Surface without waiting for a
            // tick.
            bindings = new BetterTerrainBindings(minecraft, mappings);
            onTick();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            bindings = null;
        }
    }

    @Override
    public void onTick() {
        if (bindings == null) {
            return;
        }
        try {
            Object atlas = bindings.atlas.invoke(minecraft);
            Object missing = bindings.missing.invoke(atlas);
            Object[] sprites = new Object[Surface.NAMES.length];
            for (int i = 0; i < sprites.length; i++) {
                Object sprite = bindings.sprite.invoke(atlas, Surface.NAMES[i]);
                // A sprite equal to the atlas' missing sprite is stored as null, which leaves its
                // bounds null, so convert rejects quads that need it.
                sprites[i] = sprite == missing ? null : sprite;
            }
            Surface old = surface;
            String mode = grassMode.get();
            boolean snowy = snow.isOn();
            // Same mode, same snow flag and equal sprites mean nothing changed, so no new Surface
            // and no rebuild.
            if (old != null && old.mode.equals(mode) && old.snowy == snowy && Arrays.equals(old.sprites, sprites)) {
                return;
            }
            // Surface is published before the rebuild, so faces calls made during it already see
            // the new settings; if the rebuild throws, the catch clears surface and quads pass
            // through.
            surface = new Surface(bindings, sprites, mode, snowy);
            bindings.rebuild(minecraft);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            surface = null;
        }
    }

    @Override
    protected void onDisable() {
        // Cleared first so faces returns original quads during and after the rebuild below.
        surface = null;
        try {
            if (bindings != null) bindings.rebuild(minecraft);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        } finally {
            // Dropped even when the rebuild fails, so onTick stays inert until the next onEnable.
            bindings = null;
        }
    }

    /**
     * Touches only faces of the grass block whose Enum ordinal is 2 or more; a list of one quad is
     * treated as a snowy side, a list of two as a side plus overlay, and any other size is
     * returned as is.
     */
    public List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        Surface current = surface;
        if (current == null
                || block != current.api.grass
                || original == null
                || original.isEmpty()
                || world == null
                || pos == null
                || !(face instanceof Enum<?>)
                || ((Enum<?>) face).ordinal() < 2) {
            return original;
        }
        try {
            boolean snowSide = original.size() == 1;
            if (!snowSide && original.size() != 2) {
                return original;
            }
            TerrainBlend.Decision decision = TerrainBlend.decide(current.mode, snowSide, current.snowy);
            if (decision == TerrainBlend.Decision.SKIP) return original;
            List<?> replacement = current.replace(original, face, snowSide);
            // convert returns the same list when a quad fails its checks, and that outcome is
            // cached too.
            if (replacement == original) return original;
            if (decision == TerrainBlend.Decision.REPLACE) {
                // Drops the result if a tick published a different Surface meanwhile.
                return surface == current ? replacement : original;
            }

            BetterTerrainBindings api = current.api;
            Object adjacent = api.offset.invoke(pos, face);
            // A snowy side looks at the block directly beside the face, a grass side at the block
            // one below that.
            Object check = snowSide ? adjacent : api.down.invoke(adjacent);
            Object neighbor = api.stateBlock.invoke(api.stateAt.invoke(world, check));
            // Blocks are matched by identity against those held by the bindings.
            boolean connects = snowSide ? neighbor == api.snow || neighbor == api.snowLayer : neighbor == api.grass;
            return connects && surface == current ? replacement : original;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return original;
        }
    }

    private static final class Surface {
        /**
         * Order matters: convert uses index 0 for the base side, 1 to 2 for the overlay remap and
         * 3 to 4 for the snowy remap.
         */
        static final String[] NAMES = {
            "minecraft:blocks/grass_side",
            "minecraft:blocks/grass_side_overlay",
            "minecraft:blocks/grass_top",
            "minecraft:blocks/grass_side_snowed",
            "minecraft:blocks/snow"
        };
        final BetterTerrainBindings api;
        final Object[] sprites;
        /**
         * Read by contains and remap as {uMin, uMax, vMin, vMax}; null where the sprite was
         * missing.
         */
        final float[][] bounds;
        final String mode;
        final boolean snowy;
        /**
         * Copy-on-write identity map keyed by the original list object; reads take no lock and
         * remember swaps in a whole new map.
         */
        private volatile Map<List<?>, Entry> replacements = Collections.emptyMap();

        Surface(BetterTerrainBindings api, Object[] sprites, String mode, boolean snowy) throws ReflectiveOperationException {
            this.api = api;
            this.sprites = sprites;
            this.mode = mode;
            this.snowy = snowy;
            this.bounds = new float[sprites.length][];
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) bounds[i] = api.bounds(sprites[i]);
            }
        }

        List<?> replace(List<?> original, Object face, boolean snowSide) throws ReflectiveOperationException {
            Object first = original.get(0);
            Object source = snowSide ? first : original.get(1);
            Entry cached = replacements.get(original);
            // A hit also needs the same face and the same quad objects, so a reused list whose
            // contents changed is converted again.
            if (cached != null && cached.face == face && cached.first == first && cached.source == source) {
                return cached.result;
            }
            List<?> result = convert(original, face, snowSide);
            remember(original, new Entry(face, first, source, result));
            return result;
        }

        private synchronized void remember(List<?> original, Entry entry) {
            // Once 128 entries are held, new results are still returned but never cached, and
            // older entries are never evicted.
            if (replacements.size() >= 128) return;
            Map<List<?>, Entry> copy = new IdentityHashMap<List<?>, Entry>(replacements);
            copy.put(original, entry);
            replacements = copy;
        }

        private List<?> convert(List<?> original, Object face, boolean snowSide) throws ReflectiveOperationException {
            Object first = original.get(0);
            if (!api.plainQuad(first, face)) return original;
            Object source = snowSide ? first : original.get(1);
            // On a grass side the base quad must be plain, untinted and lie inside the grass side
            // sprite, and the overlay must be plain too.
            if (!snowSide
                    && (!api.plainQuad(source, face)
                    || (Integer) api.tint.invoke(first) >= 0
                    || !contains((int[]) api.vertices.invoke(first), bounds[0]))) {
                return original;
            }
            int tint = (Integer) api.tint.invoke(source);
            // The remapped quad must be tinted on a grass side and untinted on a snowy side.
            if (snowSide ? tint >= 0 : tint < 0) return original;
            // Grass sides move the overlay quad's coordinates from the overlay sprite to the grass
            // top sprite; snowy sides move the snowed side onto the snow sprite.
            int[] data = remap((int[]) api.vertices.invoke(source),
                    bounds[snowSide ? 3 : 1],
                    bounds[snowSide ? 4 : 2]);
            if (data == null) return original;
            // The new quad keeps the source's tint and face; a grass side keeps its base quad in
            // front of it.
            Object changed = api.newQuad.newInstance(data, tint, face);
            return snowSide
                    ? Collections.singletonList(changed)
                    : Collections.unmodifiableList(Arrays.asList(first, changed));
        }

        private static final class Entry {
            final Object face;
            final Object first;
            final Object source;
            final List<?> result;

            Entry(Object face, Object first, Object source, List<?> result) {
                this.face = face;
                this.first = first;
                this.source = source;
                this.result = result;
            }
        }
    }

    // Four vertices of seven ints each; the texture u and v sit at offsets 4 and 5.
    private static boolean contains(int[] data, float[] uv) {
        // The negated comparisons also reject NaN bounds, since every comparison with NaN is
        // false.
        if (data == null || data.length != 28 || uv == null
                || !(uv[0] < uv[1]) || !(uv[2] < uv[3])) {
            return false;
        }
        for (int i = 0; i < data.length; i += 7) {
            float u = Float.intBitsToFloat(data[i + 4]);
            float v = Float.intBitsToFloat(data[i + 5]);
            if (!(u >= uv[0]) || !(u <= uv[1]) || !(v >= uv[2]) || !(v <= uv[3])) return false;
        }
        return true;
    }

    /**
     * Maps each vertex u and v, on a copy, to the same relative spot in the target rectangle; e.g.
     * from u 0.25..0.5 to 0.5..0.75, u 0.375 gives local 0.5 and becomes 0.625. Returns null if
     * any vertex lies outside from or to is empty or NaN.
     */
    static int[] remap(int[] vertices, float[] from, float[] to) {
        if (!contains(vertices, from) || to == null || !(to[0] < to[1]) || !(to[2] < to[3])) {
            return null;
        }
        int[] result = vertices.clone();
        for (int i = 0; i < result.length; i += 7) {
            for (int axis = 0; axis < 2; axis++) {
                int slot = i + 4 + axis;
                int lo = axis * 2;
                float local = (Float.intBitsToFloat(result[slot]) - from[lo]) / (from[lo + 1] - from[lo]);
                result[slot] = Float.floatToRawIntBits(to[lo] + local * (to[lo + 1] - to[lo]));
            }
        }
        return result;
    }
}
