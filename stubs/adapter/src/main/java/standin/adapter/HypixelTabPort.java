/*
 * Stand-in version adapter, not a real one: the tab rows of a Hypixel server and its player stats
 * API. While a decoration is installed, each tab row the game draws (held Tab) gets the
 * decoration's suffix; the row's first word that can be a name ("[MVP+] Alex") is the player's
 * name and ClientLevel.profileId its id, and a drawn row is visible. A decorated row is printed
 * when it appears and when it goes. fetch asks the stats service at the address in the system
 * property standin.hypixel.api (the stand-in stats server) for one player, with the key in the
 * API-Key header, and hands back the JSON body of a 200 answer and the back-off its rate limit
 * headers ask for.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.module.config.Json;
import neutron.spi.port.HypixelTabRows;
import neutron.spi.port.HypixelTabStats;
import standin.game.Hooks;

final class HypixelTabPort extends Port implements HypixelTabStats, HypixelTabRows, Hooks {
    private Decoration decoration;
    private List<String> rows = new ArrayList<>();
    private final Shown shown = new Shown();

    HypixelTabPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void decorate(Decoration next) {
        decoration = next;
        if (next == null) shown.clear();
        listen(next != null);
    }

    @Override
    public String tabRow(String row) {
        String name = row;
        for (String word : row.replaceAll("\u00a7.", "").trim().split("\\s+")) {
            if (word.matches("\\w{1,16}")) {
                name = word;
                break;
            }
        }
        String decorated = row + decoration.suffix(ClientLevel.profileId(name), name, row, true);
        rows.add("tab " + decorated);
        return decorated;
    }

    @Override
    public void hud(BufferedImage frame, float partialTicks) {
        shown.update(this, rows);
        rows = new ArrayList<>();
    }

    @Override
    public Response fetch(UUID id, String key) {
        String service = System.getProperty("standin.hypixel.api");
        if (service == null) {
            say("no stats service (set standin.hypixel.api)");
            return null;
        }
        String url = service + "/player?uuid=" + id;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("API-Key", key);
            int status = connection.getResponseCode();
            long backoff = HypixelStatsApi.backoffSeconds(status, connection.getHeaderField("RateLimit-Remaining"),
                    connection.getHeaderField("RateLimit-Reset"), connection.getHeaderField("Retry-After"));
            say("GET " + url + " " + status);
            if (status != 200) return new Response(null, backoff);
            try (InputStream in = connection.getInputStream()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) Json.parse(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8));
                return new Response(body, backoff);
            }
        } catch (IOException | Json.ParseException | ClassCastException failure) {
            say("GET " + url + " failed: " + failure);
            return null;
        }
    }
}
