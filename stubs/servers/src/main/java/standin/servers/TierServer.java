/*
 * Stand-in, not the real service: the tier list the Tier Tagger looks players up in. It serves
 * GET /profile/<uuid> on loopback from its own data file, one ranking a line:
 *   <uuid> <mode> <tier 1-5> <pos 0 high|1 low> [retired]
 * as {"rankings":{"<mode>":{"tier":3,"pos":0,"retired":false},...}}, and 404 for a player it does not
 * list. The file is read again on each request, so edits show at once. Run by hand with
 *   java -cp stubs/servers/target/standin-servers.jar standin.servers.TierServer [PORT] TIERS.txt
 * and point the module's Endpoint at the address it prints.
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
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TierServer implements AutoCloseable {
    private final HttpServer server;
    private final Path data;

    private TierServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/profile/", this::profile);
        server.start();
    }

    /** Serves the rankings of a data file on a loopback port (0 picks a free one). */
    public static TierServer start(int port, Path data) throws IOException {
        return new TierServer(port, data);
    }

    /** The address to use as the module's Endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void profile(HttpExchange exchange) throws IOException {
        String json = null;
        try {
            UUID player = UUID.fromString(exchange.getRequestURI().getPath().substring("/profile/".length()));
            json = rankings(player);
        } catch (IllegalArgumentException notAPlayer) {
            // answered below as not found
        }
        byte[] body = (json == null ? "{\"error\":\"not found\"}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The player's rankings as JSON, or null when the file lists none. */
    private String rankings(UUID player) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String line : Files.readAllLines(data)) {
            String[] row = line.trim().split("\\s+");
            if (row.length < 4 || row[0].startsWith("#") || !UUID.fromString(row[0]).equals(player)) continue;
            json.append(json.length() == 0 ? "" : ",").append('"').append(row[1].replace("\"", "")).append("\":{\"tier\":")
                    .append(Integer.parseInt(row[2])).append(",\"pos\":").append(Integer.parseInt(row[3]))
                    .append(",\"retired\":").append(row.length > 4 && row[4].equals("retired")).append('}');
        }
        return json.length() == 0 ? null : "{\"rankings\":{" + json + "}}";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TierServer server = start(args.length > 1 ? Integer.parseInt(args[0]) : 0, Paths.get(args[args.length - 1]));
        System.out.println("[TierServer] serving " + server.data + " at " + server.endpoint());
    }
}
