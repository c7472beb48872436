/*
 * Stand-in, not the real service: the badge, presence and cosmetic-asset service and the game's
 * sign-in endpoint, one small HTTP server on loopback that works from its own data folder:
 *   players.json  {"<uuid>": {"name": "Alex", "badge": "gold", "visible": true, "cosmetics": {...}}}
 *                 known players and their badges; "visible" ones are present from the start. A
 *                 player that signs in and is not listed gets the badge "neutron".
 *   assets/<sha256>  blobs served by GET v1/assets/<sha256> as they are stored.
 * The game joins a challenge with POST session/join {name, uuid, serverId}; v1/auth hands out a
 * token only for a challenge that was joined under the same name and uuid. Heartbeats publish or
 * withdraw the signed-in player's badge, equipment and emote; lookups and long-poll watches answer
 * from what is present. Every request it serves is printed as one "[BadgeService] ..." line and
 * kept in log(). Run by hand: java standin.servers.BadgeServer DATA_DIR [PORT].
 */
package standin.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BadgeServer implements AutoCloseable {
    private static final long HOLD_MILLIS = 25_000;
    private static final Gson GSON = new Gson();

    private final Path data;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /** Known players by uuid: name, badge, and for the present ones cosmetics and emote. */
    private final Map<String, Player> players = new TreeMap<>();
    private final Map<String, String[]> challenges = new HashMap<>();
    private final Map<String, String> joins = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    /** A player the service knows; present while visible. */
    static final class Player {
        String name;
        String badge;
        boolean visible;
        Map<String, String> cosmetics = new LinkedHashMap<>();
        Map<String, Object> emote;
        long emoteEnds;
    }

    public BadgeServer(Path data, int port) throws IOException {
        this.data = data;
        Path known = data.resolve("players.json");
        if (Files.exists(known)) {
            Map<String, Player> read = GSON.fromJson(Files.readString(known),
                    new TypeToken<Map<String, Player>>() {}.getType());
            players.putAll(read);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Badge service");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BadgeServer server = new BadgeServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("[BadgeService] listening on " + server.url());
    }

    /** The service's base URL, for the "Service URL" setting and the game's session service. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Every request served so far, one line each. */
    public List<String> log() {
        return log;
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[BadgeService] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/v1/assets/") && exchange.getRequestMethod().equals("GET")) {
                asset(exchange, path.substring("/v1/assets/".length()));
                return;
            }
            JsonObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException malformed) {
                reply(exchange, 400, null);
                return;
            }
            Object answer;
            synchronized (this) {
                answer = switch (path) {
                    case "/session/join" -> join(body);
                    case "/v1/challenge" -> challenge(body);
                    case "/v1/auth" -> auth(body);
                    case "/v1/heartbeat" -> heartbeat(body, exchange.getRequestHeaders().getFirst("Authorization"));
                    case "/v1/lookup" -> lookup(body);
                    case "/v1/watch" -> watch(body);
                    default -> 404;
                };
            }
            if (answer instanceof Integer status) reply(exchange, status, null);
            else reply(exchange, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** The game's sign-in: records that this account joined the challenge. */
    private Object join(JsonObject body) {
        String serverId = text(body, "serverId"), name = text(body, "name"), uuid = text(body, "uuid");
        if (serverId == null || name == null || uuid == null) return 400;
        joins.put(serverId, name + " " + uuid);
        say("join " + name + " " + serverId);
        return 204;
    }

    private Object challenge(JsonObject body) {
        String name = text(body, "name"), uuid = text(body, "uuid");
        if (name == null || uuid == null) return 400;
        String serverId = "nb1" + hex(16);
        long expires = now() + 60;
        challenges.put(serverId, new String[] {name, uuid, Long.toString(expires)});
        say("challenge " + name + " " + serverId);
        return Map.of("serverId", serverId, "expires", expires);
    }

    /** Hands out a token only when the named player joined this unexpired challenge. */
    private Object auth(JsonObject body) {
        String name = text(body, "name"), serverId = text(body, "serverId");
        String[] challenge = challenges.remove(serverId);
        if (challenge == null || !challenge[0].equals(name) || Long.parseLong(challenge[2]) < now()
                || !(name + " " + challenge[1]).equals(joins.remove(serverId))) {
            say("auth refused " + name);
            return 403;
        }
        String token = hex(24);
        tokens.put(token, challenge[1]);
        players.computeIfAbsent(challenge[1], id -> new Player()).name = name;
        say("auth " + name);
        return Map.of("token", token, "expires", now() + 600, "renewSeconds", 60, "emotePresence", true);
    }

    private Object heartbeat(JsonObject body, String authorization) {
        String uuid = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (uuid == null) return 401;
        Player player = players.get(uuid);
        if (player.badge == null) player.badge = "neutron";
        player.visible = body.has("visible") && body.get("visible").getAsBoolean();
        player.cosmetics = new LinkedHashMap<>();
        player.emote = null;
        if (player.visible && body.has("cosmetics")) {
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("cosmetics").entrySet()) {
                player.cosmetics.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        if (player.visible && body.has("emote")) {
            JsonObject emote = body.getAsJsonObject("emote");
            player.emote = new LinkedHashMap<>(Map.of("id", text(emote, "id"), "play", text(emote, "play")));
            player.emoteEnds = System.currentTimeMillis() + emote.get("remainingMs").getAsLong();
        }
        say("heartbeat " + player.name + (player.visible ? " visible cosmetics=" + new TreeMap<>(player.cosmetics)
                + (player.emote == null ? "" : " emote=" + player.emote.get("id")) : " hidden"));
        notifyAll();
        return 204;
    }

    private Object lookup(JsonObject body) {
        Map<String, Object> reply = players(body, body.has("includeEmotes"));
        say("lookup " + reply.keySet());
        reply.put("presenceWatch", true);
        return reply;
    }

    /** Answers at once for a new cursor, else holds until what the ids show changes. */
    private Object watch(JsonObject body) {
        long start = System.currentTimeMillis();
        String previous = text(body, "cursor");
        String cursor = cursor(body);
        try {
            for (long left; cursor.equals(previous) && (left = start + HOLD_MILLIS - System.currentTimeMillis()) > 0; ) {
                wait(left);
                cursor = cursor(body);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
        Map<String, Object> players = players(body, true);
        say("watch " + players.keySet());
        return Map.of("cursor", cursor, "players", players, "heldMs", System.currentTimeMillis() - start);
    }

    /** Names what the ids show, without the running emote's remaining time. */
    private String cursor(JsonObject body) {
        Map<String, Object> shown = players(body, false);
        for (JsonElement id : body.getAsJsonArray("uuids")) {
            Player player = players.get(id.getAsString());
            if (shown.containsKey(id.getAsString()) && player.emote != null) shown.put(id + " emote", player.emote);
        }
        return digest(GSON.toJson(shown));
    }

    /** The present players among the request's uuids, each with its badge, cosmetics and emote. */
    private Map<String, Object> players(JsonObject body, boolean emotes) {
        Map<String, Object> found = new TreeMap<>();
        for (JsonElement id : body.getAsJsonArray("uuids")) {
            Player player = players.get(id.getAsString());
            if (player == null || !player.visible) continue;
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("badge", player.badge);
            value.put("cosmetics", player.cosmetics);
            long remaining = player.emoteEnds - System.currentTimeMillis();
            if (player.emote != null && remaining > 0 && emotes) {
                Map<String, Object> emote = new LinkedHashMap<>(player.emote);
                emote.put("remainingMs", remaining);
                value.put("emote", emote);
            }
            found.put(id.getAsString(), value);
        }
        return found;
    }

    private void asset(HttpExchange exchange, String digest) throws IOException {
        Path blob = data.resolve("assets").resolve(digest);
        boolean found = digest.matches("[0-9a-f]{64}") && Files.isRegularFile(blob);
        say("asset " + digest + (found ? " " + Files.size(blob) + " bytes" : " missing"));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(blob);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String digest(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
