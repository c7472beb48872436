/*
 * Stand-in version adapter, not a real one: PlayerWearables (and the BlockingShieldSource role of
 * the installed Source). Every world frame it asks the Source for the local player's cosmetics,
 * cape and, while the player blocks, raised shield, and for each other player whose badge lookup
 * has cosmetics, theirs; it draws them plainly beside the view (the local player at the right,
 * others to its left) and prints what it was asked to draw whenever that changes, one line a mesh
 * ("[PlayerWearables] local HEAD vertices=216 colours=… texture=null", a local image by its size and
 * texel (1, 1), "gone …" when one goes) and the equipment it shares ("shared {head=cap}"). A
 * new world or player is a new generation and resets the Source. The custom cape file is read from
 * <game dir>/neutron/cosmetics/capes.
 */
package standin.adapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import neutron.spi.port.BadgePresence;
import neutron.spi.port.BlockingShieldSource;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;
import standin.game.Hooks;

final class WearablesPort extends Port implements PlayerWearables, Hooks {
    private Source source;
    private long generation;
    private Object player;
    private final MeshPainter.CapeFile capeFile = new MeshPainter.CapeFile();
    private final Shown drawn = new Shown();

    WearablesPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public void tick() {}

    @Override
    public void setSource(Source next) {
        listen(next != null);
        source = next;
        drawn.clear();
        say("source " + (next == null ? "none" : "installed"));
    }

    @Override
    public Map<String, String> sharedEquipment() {
        return source == null ? Collections.emptyMap() : source.sharedEquipment();
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (source == null || mc.player == null) return;
        if (player != mc.player) {
            player = mc.player;
            generation++;
            source.reset();
        }
        Pose pose = new Pose(false, mc.player.blocking, false, true, mc.ticks / 20.0, 0f);
        List<String> lines = new ArrayList<>();
        Graphics2D g = frame.createGraphics();
        paint(g, "local", source.local(generation, pose),
                source.preferNeutronCape() ? source.cape(generation, null, Map.of(), pose,
                        capeFile.frames(mc.gameDirectory, source.customCapeFile())) : null,
                mc.player.blocking ? ((BlockingShieldSource) source).blockingShield(null, Map.of(), false) : null,
                lines, frame.getWidth() - 70);
        BadgePresencePort badges = (BadgePresencePort) adapter.feature(BadgePresence.class).orElse(null);
        int x = frame.getWidth() - 160;
        if (badges != null) for (Map.Entry<UUID, String> other : badges.others().entrySet()) {
            Map<String, String> equipment = badges.cosmetics(other.getKey());
            if (equipment.isEmpty()) continue;
            paint(g, other.getValue(), source.remote(generation, other.getKey(), equipment, pose),
                    source.preferNeutronCape() ? source.cape(generation, other.getKey(), equipment, pose, 0) : null,
                    null, lines, x);
            x -= 90;
        }
        g.dispose();
        lines.add("shared " + new TreeMap<>(source.sharedEquipment()));
        drawn.update(this, lines);
    }

    private void paint(Graphics2D g, String who, List<CosmeticGeometry> meshes, CosmeticGeometry cape,
            CosmeticGeometry shield, List<String> lines, int x) {
        List<CosmeticGeometry> all = new ArrayList<>(meshes);
        if (cape != null) all.add(cape);
        if (shield != null) all.add(shield);
        MeshPainter painter = new MeshPainter();
        for (CosmeticGeometry mesh : all) {
            String key = mesh.texture();
            BufferedImage texture = mesh.localImage() != null ? mesh.localImage()
                    : "custom".equals(key) ? capeFile.image : MeshPainter.texture(key);
            mesh.emit(painter.begin(MeshPainter.pivot(mesh.part()), mesh.offsetX(), mesh.offsetY(),
                    mesh.offsetZ(), mesh.yawDegrees(), texture));
            lines.add(who + " " + mesh.part() + " " + painter.counted() + " texture="
                    + (mesh.localImage() != null ? "local " + mesh.localImage().getWidth() + "x"
                    + mesh.localImage().getHeight() + String.format(" %06x", mesh.localImage().getRGB(1, 1) & 0xFFFFFF) : key));
        }
        painter.paint(g, x, 300, 3, 200, false);
    }
}
