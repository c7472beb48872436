/*
 * Stand-in version adapter, not a real one: ItemUseFeed over the stand-in game. The listener gets
 * the id of each item the player uses; the session is the joined world, a new object on each join.
 */
package standin.adapter;

import java.util.function.Consumer;

import neutron.spi.port.ItemUseFeed;
import standin.game.Hooks;

final class ItemUseFeedPort extends Port implements ItemUseFeed {
    private Consumer<String> listener;
    private final Hooks uses = new Hooks() {
        @Override
        public void itemUsed(String id) {
            listener.accept(id);
        }
    };

    ItemUseFeedPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setUseListener(Consumer<String> listener) {
        mc.hooks.remove(uses);
        this.listener = listener;
        if (listener != null) mc.hooks.add(uses);
        say(listener == null ? "use listener removed" : "use listener set");
    }

    @Override
    public Object session() {
        return mc.level;
    }
}
