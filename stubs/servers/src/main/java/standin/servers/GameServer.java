/*
 * Stand-in, not a real game server: a server on loopback that the stand-in game's connect command
 * joins. It answers each "hello NAME" line with "welcome NAME from ADDRESS", ADDRESS being the peer
 * it sees, so a run shows whether a connection came straight from the game or through a proxy.
 * Run by hand: java standin.servers.GameServer [PORT]
 */
package standin.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class GameServer implements AutoCloseable {
    private final ServerSocket socket;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    Thread serving = new Thread(() -> serve(client), "Game server connection");
                    serving.setDaemon(true);
                    serving.start();
                }
            } catch (IOException closed) {
            }
        }, "Game server");
        accepting.setDaemon(true);
        accepting.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private static void serve(Socket client) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String peer = ((InetSocketAddress) client.getRemoteSocketAddress()).getAddress().getHostAddress();
            for (String line; (line = in.readLine()) != null; ) {
                out.println(line.startsWith("hello ") ? "welcome " + line.substring(6) + " from " + peer : "unknown " + line);
            }
        } catch (IOException gone) {
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 25565);
        System.out.println("Stand-in game server on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
