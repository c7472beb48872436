/*
 * Stand-in, not the real service: the player stats API the Hypixel Stats module looks players up
 * in. It serves GET /player?uuid=<uuid> on loopback from its own data file, one player a line:
 *   <uuid> <name> <network experience> <bed wars stars>
 * as {"success":true,"player":{"uuid":..,"displayname":..,"networkExp":..,"achievements":
 * {"bedwars_level":..}}}, or "player":null for a player it does not list. Only the keys it was
 * started with are served (the key comes in the API-Key header; others get 403), each at most
 * LIMIT requests a WINDOW, counted in RateLimit-Limit, -Remaining and -Reset headers, and 429 with
 * Retry-After past it. The file is read again on each request. Run by hand with
 *   java -cp stubs/servers/target/standin-servers.jar standin.servers.HypixelStatsServer [PORT] PLAYERS.txt KEY...
 * and start the game with -Dstandin.hypixel.api=<the address it prints>.
 */
package standin.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HypixelStatsServer implements AutoCloseable {
    static final int LIMIT = 120;
    static final long WINDOW = 300_000_000_000L;
    private final HttpServer server;
    private final Path data;
    private final List<String> keys;
    /** Per key: the start of its window (nanoTime) and the requests counted in it. */
    private final Map<String, long[]> windows = new HashMap<>();

    private HypixelStatsServer(int port, Path data, List<String> keys) throws IOException {
        this.data = data;
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/player", this::player);
        server.start();
    }

    /** Serves the players of a data file to the given keys on a loopback port (0 picks a free one). */
    public static HypixelStatsServer start(int port, Path data, String... keys) throws IOException {
        return new HypixelStatsServer(port, data, List.of(keys));
    }

    /** The address the game's standin.hypixel.api property takes. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void player(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("API-Key");
        if (key == null || !keys.contains(key)) {
            answer(exchange, 403, "{\"success\":false,\"cause\":\"Invalid API key\"}");
            return;
        }
        long now = System.nanoTime();
        long[] window = windows.computeIfAbsent(key, ignored -> new long[] {now, 0});
        if (now - window[0] >= WINDOW) {
            window[0] = now;
            window[1] = 0;
        }
        long reset = Math.max(1, (window[0] + WINDOW - now) / 1_000_000_000L);
        exchange.getResponseHeaders().set("RateLimit-Limit", String.valueOf(LIMIT));
        exchange.getResponseHeaders().set("RateLimit-Reset", String.valueOf(reset));
        if (window[1] >= LIMIT) {
            exchange.getResponseHeaders().set("RateLimit-Remaining", "0");
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(reset));
            answer(exchange, 429, "{\"success\":false,\"cause\":\"Key throttle\",\"throttle\":true}");
            return;
        }
        exchange.getResponseHeaders().set("RateLimit-Remaining", String.valueOf(LIMIT - ++window[1]));
        String query = exchange.getRequestURI().getQuery();
        UUID id;
        try {
            // Dashes are optional: 32 hex digits are split 8-4-4-4-12.
            id = UUID.fromString(query.substring("uuid=".length()).replace("-", "")
                    .replaceFirst("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$",
                            "$1-$2-$3-$4-$5"));
        } catch (RuntimeException notAnId) {
            answer(exchange, 422, "{\"success\":false,\"cause\":\"Malformed UUID\"}");
            return;
        }
        answer(exchange, 200, "{\"success\":true,\"player\":" + player(id) + "}");
    }

    /** The player's object, or null when the file does not list the id. */
    private String player(UUID id) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] row = line.trim().split("\\s+");
            if (row.length < 4 || row[0].startsWith("#") || !UUID.fromString(row[0]).equals(id)) continue;
            return "{\"uuid\":\"" + id.toString().replace("-", "") + "\",\"displayname\":\"" + row[1].replace("\"", "")
                    + "\",\"networkExp\":" + Long.parseLong(row[2]) + ",\"achievements\":{\"bedwars_level\":"
                    + Integer.parseInt(row[3]) + "}}";
        }
        return "null";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        boolean port = args.length > 0 && args[0].matches("\\d+");
        HypixelStatsServer server = start(port ? Integer.parseInt(args[0]) : 0, Paths.get(args[port ? 1 : 0]),
                Arrays.copyOfRange(args, port ? 2 : 1, args.length));
        System.out.println("[HypixelStatsServer] serving " + server.data + " at " + server.endpoint());
    }
}
