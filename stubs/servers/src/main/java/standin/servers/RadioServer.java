/*
 * Stand-in, not a real radio station: an ICY (SHOUTcast-style) stream server on loopback that
 * serves the Ogg Vorbis files of its folder, GET /<name>.ogg, as the station <name>. To a client
 * that asks for metadata (Icy-MetaData: 1) it sends icy-metaint and, after every interval of
 * audio, a metadata block: the first one carries StreamTitle='ARTIST - TITLE' from the file's
 * Vorbis comments, the others are empty. The audio goes out as fast as it plays (the file's
 * length in samples at its rate), and a stream ends when its file does; drop() cuts the open
 * streams off with a reset, as a failing server does. Every request is printed as one
 * "[RadioServer] ..." line and kept in log(). Run by hand: java standin.servers.RadioServer DIR
 * [PORT]; a line "drop" on its input cuts the streams off (it serves until it is stopped). A
 * station file can be made with
 * ffmpeg -f lavfi -i anoisesrc=d=30:c=pink:a=0.2 -c:a libvorbis -metadata artist=A -metadata title=T DIR/name.ogg
 */
package standin.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RadioServer implements AutoCloseable {
    /** Audio bytes between two metadata blocks. */
    static final int METAINT = 8192;

    private final Path folder;
    private final ServerSocket server;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Set<Socket> streams = ConcurrentHashMap.newKeySet();

    public RadioServer(Path folder, int port) throws IOException {
        this.folder = folder;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread stream = new Thread(() -> serve(client), "Radio stream");
                    stream.setDaemon(true);
                    stream.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Radio server");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        try (RadioServer radio = new RadioServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000)) {
            System.out.println("[RadioServer] " + radio.url("NAME.ogg"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) if (line.trim().equals("drop")) radio.drop();
            Thread.currentThread().join();
        }
    }

    /** The address of a station file. */
    public String url(String file) {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + file;
    }

    public List<String> log() {
        return log;
    }

    /** Cuts every open stream off with a reset. */
    public void drop() throws IOException {
        for (Socket stream : streams) {
            stream.setSoLinger(true, 0);
            stream.close();
        }
    }

    private void serve(Socket client) {
        streams.add(client);
        try (client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] line = String.valueOf(request.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; (header = request.readLine()) != null && !header.isEmpty(); ) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            String name = line.length > 1 && line[1].startsWith("/") ? line[1].substring(1) : "";
            Path file = folder.resolve(name);
            boolean found = line[0].equals("GET") && name.matches("[\\w.-]+\\.ogg") && Files.isRegularFile(file);
            boolean metadata = "1".equals(headers.get("icy-metadata"));
            say(line[0] + " " + (line.length > 1 ? line[1] : "") + (found ? " 200" + (metadata ? " icy-metaint " + METAINT : "") : " 404"));
            OutputStream out = client.getOutputStream();
            if (!found) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] audio = Files.readAllBytes(file);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/ogg\r\nicy-name: " + name.substring(0, name.length() - 4)
                    + (metadata ? "\r\nicy-metaint: " + METAINT : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] title = metadata ? block("StreamTitle='" + title(audio).replace("'", "") + "';") : new byte[0];
            double bytesPerSecond = audio.length / seconds(audio);
            long start = System.nanoTime();
            for (int offset = 0; offset < audio.length; offset += METAINT) {
                out.write(audio, offset, Math.min(METAINT, audio.length - offset));
                if (metadata && offset + METAINT <= audio.length) out.write(offset == 0 ? title : new byte[1]);
                // Sent as it plays: the next interval when the audio sent so far is due.
                long due = start + (long) ((offset + METAINT) / bytesPerSecond * 1e9) - System.nanoTime();
                if (due > 0) Thread.sleep(due / 1_000_000);
            }
            say("end of " + name);
        } catch (IOException dropped) {
            say("stream cut: " + dropped.getMessage());
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            streams.remove(client);
        }
    }

    /** A metadata block: its length in 16-byte units, then the text padded with zeros. */
    private static byte[] block(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (bytes.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, Math.min(bytes.length, units * 16));
        return block;
    }

    /** How long the stream plays: the last page's granule position (samples) at the identification header's rate. */
    static double seconds(byte[] ogg) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        byte[] page = "OggS".getBytes(StandardCharsets.ISO_8859_1);
        int last = ogg.length - 27;
        while (last > 0 && !Arrays.equals(ogg, last, last + 4, page, 0, 4)) last--;
        // The identification packet follows the first page's 28-byte header: "\1vorbis", version, channels, rate.
        return Math.max(1, bytes.getLong(last + 6)) / (double) Math.max(1, bytes.getInt(28 + 12));
    }

    /** "ARTIST - TITLE" from the Vorbis comment header (packet type 3), or what of them the file has. */
    static String title(byte[] ogg) {
        byte[] marker = "\3vorbis".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> comments = new HashMap<>();
        for (int i = 0; i + marker.length < ogg.length; i++) {
            if (!Arrays.equals(ogg, i, i + marker.length, marker, 0, marker.length)) continue;
            ByteBuffer packet = ByteBuffer.wrap(ogg, i + marker.length, ogg.length - i - marker.length).order(ByteOrder.LITTLE_ENDIAN);
            int vendor = packet.getInt();
            packet.position(packet.position() + vendor);
            for (int count = packet.getInt(); count > 0; count--) {
                byte[] comment = new byte[packet.getInt()];
                packet.get(comment);
                String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
                if (pair.length == 2) comments.put(pair[0].toUpperCase(Locale.ROOT), pair[1]);
            }
            break;
        }
        String artist = comments.getOrDefault("ARTIST", ""), title = comments.getOrDefault("TITLE", "");
        return artist.isEmpty() || title.isEmpty() ? artist + title : artist + " - " + title;
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[RadioServer] " + line);
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
    }
}
