/*
 * Stand-in version adapter, not a real one: BadgePresence, and the account the game is signed in
 * with. It installs the stand-in player's account in BadgeSessions, whose badge challenge joins go
 * to the game's session service (POST <sessionService>session/join, as the game joins a server).
 * The other players are the world's "player" entities, whose entity id is their uuid. While a
 * lookup is installed, every world frame asks it for the badges shown in the tab list (held Tab)
 * and above heads, and for the emote pose of each other player, and prints what it shows when that
 * changes: "[BadgePresence] tab Alex gold", "[BadgePresence] head Alex gold"; head badges go in
 * front of the nametags the game draws. With Nick Hider on, the own row's name is shown as the game
 * shows names (Minecraft.shown, where Nick Hider's rewrite applies).
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.bridge.BadgeSessions;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.LocalEmotes;
import standin.game.Hooks;
import standin.game.Nametag;

final class BadgePresencePort extends Port implements BadgePresence, Hooks {
    private Lookup lookup;
    private long generation;
    private Object world;
    private String configured = "";
    private boolean tab, head, nickHider, showOwn, monochrome;
    private final Shown shown = new Shown();

    BadgePresencePort(StandInAdapter adapter) {
        super(adapter);
        BadgeSessions.set(new Account());
    }

    @Override
    public long worldGeneration() {
        if (world != mc.level) {
            world = mc.level;
            generation++;
        }
        return generation;
    }

    @Override
    public UUID localId() {
        return mc.player == null ? null : mc.player.uuid;
    }

    @Override
    public void setLookup(Lookup next) {
        listen(next != null);
        lookup = next;
        shown.clear();
    }

    @Override
    public void configure(boolean tab, boolean head, boolean nickHider, boolean showOwn, String style,
            boolean broadcast) {
        this.tab = tab;
        this.head = head;
        this.nickHider = nickHider;
        this.showOwn = showOwn;
        monochrome = "Monochrome".equals(style);
        String line = "configure tab=" + tab + " head=" + head + " nickHider=" + nickHider + " showOwn=" + showOwn
                + " style=" + style + " broadcast=" + broadcast;
        if (!line.equals(configured)) say(configured = line);
    }

    /** The other players in the world: uuid to name. */
    Map<UUID, String> others() {
        Map<UUID, String> players = new LinkedHashMap<>();
        if (mc.level == null) return players;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            UUID id = uuid(entity);
            if (id != null) players.put(id, entity.name);
        }
        return players;
    }

    /** The uuid of a "player" entity, its id; null for anything else. */
    private static UUID uuid(Object entity) {
        if (!(entity instanceof ClientLevel.Entity player) || !player.type.equals("player")) return null;
        try {
            return UUID.fromString(player.id);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }

    /** A player's cosmetics as the lookup has them, empty without one. */
    Map<String, String> cosmetics(UUID player) {
        return lookup == null ? Collections.emptyMap() : lookup.cosmetics(worldGeneration(), player);
    }

    /** A player's badge as shown above its head, or null. */
    private String headBadge(Object entity) {
        if (!head || lookup == null) return null;
        if (entity == mc.player) return lookup.badge(worldGeneration(), mc.player.uuid, showOwn);
        UUID id = uuid(entity);
        return id == null ? null : lookup.badge(worldGeneration(), id, true);
    }

    @Override
    public void nametag(Nametag tag) {
        String badge = headBadge(tag.entity);
        if (badge != null) tag.text = "[" + badge + "] " + tag.text;
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (lookup == null || mc.player == null) return;
        long current = worldGeneration();
        List<String> lines = new ArrayList<>();
        Graphics2D g = frame.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.setColor(new Color(monochrome ? 0xDDDDDD : 0xFFC83D));
        String own = lookup.badge(current, mc.player.uuid, showOwn);
        if (tab && own != null) lines.add("tab " + (nickHider ? mc.shown(mc.player.name) : mc.player.name) + " " + own);
        for (Map.Entry<UUID, String> other : others().entrySet()) {
            String badge = lookup.badge(current, other.getKey(), true);
            LocalEmotes.Pose pose = lookup.emotePose(current, other.getKey());
            if (pose != null) lines.add("emote " + other.getValue() + " playing");
            if (badge == null) continue;
            if (tab) lines.add("tab " + other.getValue() + " " + badge);
            if (head) lines.add("head " + other.getValue() + " " + badge);
        }
        if (mc.held.contains(15)) {
            int y = 40;
            for (String line : lines) if (line.startsWith("tab ")) g.drawString(line.substring(4), 20, y += 18);
        }
        g.dispose();
        shown.update(this, lines);
    }

    /** The account the stand-in game is signed in with: its player, joining through the session service. */
    private final class Account implements BadgeSessions.Account {
        @Override public UUID uuid() { return mc.player == null ? null : mc.player.uuid; }

        @Override public String name() { return mc.player == null ? null : mc.player.name; }

        @Override
        public void joinBadgeChallenge(String serverId) throws IOException {
            if (mc.sessionService.isEmpty()) throw new IOException("No session service");
            HttpURLConnection join = (HttpURLConnection) URI.create(mc.sessionService).resolve("session/join")
                    .toURL().openConnection();
            join.setDoOutput(true);
            join.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = join.getOutputStream()) {
                out.write(("{\"name\":\"" + name() + "\",\"uuid\":\"" + uuid() + "\",\"serverId\":\"" + serverId + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            int status = join.getResponseCode();
            join.disconnect();
            if (status != 204) throw new IOException("Session service returned " + status);
        }
    }
}
