/*
 * Stand-in version adapter, not a real one: CtmAtlasAccess over the stand-in game's block atlas.
 * While a loader is bound, the atlas is stitched with the sprites it loads from the resource pack
 * (every pack file at priority 0), once when it is bound and again after each resource reload;
 * unbinding stitches the game's sprites alone.
 */
package standin.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import neutron.spi.port.CtmAtlasAccess;
import standin.game.Hooks;

final class CtmAtlasPort extends Port implements CtmAtlasAccess {
    private Loader loader;
    private Object stitched;
    private final Resources resources = new Resources() {
        @Override
        public List<String> list(String prefix) {
            try {
                return mc.resources.list(prefix);
            } catch (IOException unreadable) {
                throw new UncheckedIOException(unreadable);
            }
        }

        @Override public int priority(String path) { return 0; }
        @Override public InputStream open(String path) throws IOException { return mc.resources.open(path); }
    };
    private final Hooks reloads = new Hooks() {
        @Override
        public void tick() {
            if (loader != null && stitched != mc.resources.generation) stitch();
        }
    };

    CtmAtlasPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bind(Loader loader) {
        mc.hooks.remove(reloads);
        this.loader = loader;
        say(loader == null ? "loader unbound" : "loader bound");
        if (loader != null) {
            mc.hooks.add(reloads);
            stitch();
        } else {
            mc.resources.stitch(Map.of());
        }
    }

    private void stitch() {
        stitched = mc.resources.generation;
        Map<String, String> sprites = loader.load(resources);
        mc.resources.stitch(sprites);
        say("stitched " + sprites.size() + " sprites " + sprites.keySet());
    }
}
