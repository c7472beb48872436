/*
 * Stand-in version adapter, not a real one: entity boxes. Once per frame in a world the installed
 * listener gets a snapshot of the entities around the player: their boxes from the type's size
 * (width by height, centred on the entity's feet) and their look segments from the eyes two blocks
 * ahead. Stand-in entities have no rotation and look south (+Z); they have no shadows to show, and
 * the client's boxes are the server's.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.EntityBoxesAccess;
import standin.game.Hooks;

final class EntityBoxesPort extends Port implements EntityBoxesAccess, Hooks {
    /** Width, height and eye height by entity type. */
    private static final Map<String, double[]> SIZES = Map.of("player", new double[] {0.6, 1.8, 1.62},
            "zombie", new double[] {0.6, 1.95, 1.74}, "skeleton", new double[] {0.6, 1.99, 1.74},
            "creeper", new double[] {0.6, 1.7, 1.445}, "villager", new double[] {0.6, 1.95, 1.62},
            "cow", new double[] {0.9, 1.4, 1.3}, "pig", new double[] {0.9, 0.9, 0.765},
            "item", new double[] {0.25, 0.25, 0.2125});
    private static final double[] DEFAULT_SIZE = {0.6, 1.8, 1.62};

    private Consumer<Snapshot> listener;
    private int snapshots;

    EntityBoxesPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setListener(Consumer<Snapshot> listener) {
        this.listener = listener;
        listen(listener != null);
        say(listener == null ? "listener removed" : "listener installed");
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (mc.level == null) return;
        List<double[]> boxes = new ArrayList<>();
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            double[] size = SIZES.getOrDefault(entity.type, DEFAULT_SIZE);
            double half = size[0] / 2;
            boxes.add(new double[] {entity.x - half, entity.y, entity.z - half, entity.x + half, entity.y + size[1],
                    entity.z + half, entity.y + size[2]});
        }
        snapshots++;
        listener.accept((showBoxes, look, shadows, serverSide, visitor) -> {
            for (double[] b : boxes) {
                if (showBoxes) visitor.box(b[0], b[1], b[2], b[3], b[4], b[5]);
                double x = (b[0] + b[3]) / 2, z = (b[2] + b[5]) / 2;
                if (look) visitor.look(x, b[6], z, x, b[6], z + 2);
            }
        });
    }
}
