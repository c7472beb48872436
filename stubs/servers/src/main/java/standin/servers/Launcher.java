/*
 * Stand-in, not the real launcher: lays out what a launcher leaves for a session and starts the
 * game with the core as its agent. The bundle folder holds core.jar (the built core), the native
 * library, modules.json and neutron-boot.jar (placeholders: the core only hashes them into the
 * bundle id); the session folder BUNDLE/SESSION holds session-request.json for this bundle and
 * release and accounts.json, the accounts signed in through the launcher (ids and opaque tokens it
 * makes itself: no sign-in service is rebuilt). The game is started signed in as the first
 * account, with -javaagent:BUNDLE/core.jar=BUNDLE/SESSION/config.json. Run by hand:
 * java -cp stubs/servers/target/standin-servers.jar standin.servers.Launcher CORE_JAR GAME_JAR BUNDLE_DIR NAME[:microsoft]...
 */
package standin.servers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.GsonBuilder;

public final class Launcher {
    /** The bundle's files in the order the core hashes them. */
    private static final String[] BUNDLE = {"core.jar", "libneutron.so", "modules.json", "neutron-boot.jar"};

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(prepare(Paths.get(args[0]), Paths.get(args[1]), Paths.get(args[2]), "session-1",
                List.of(args).subList(3, args.length)));
        System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Lays out the bundle and the session and returns the java arguments that start the game:
     * the agent, the game jar and the first account's sign-in.
     */
    private static List<String> prepare(Path core, Path game, Path bundle, String session, List<String> accounts)
            throws IOException, NoSuchAlgorithmException {
        Path folder = Files.createDirectories(bundle.resolve(session));
        Files.copy(core, bundle.resolve("core.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(bundle.resolve("libneutron.so"), new byte[0]);
        Files.writeString(bundle.resolve("modules.json"), "{}");
        Files.write(bundle.resolve("neutron-boot.jar"), new byte[0]);
        String bundleId = bundleId(bundle);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("protocolVersion", 2);
        request.put("session", session);
        request.put("mcVersion", "1.21.4");
        request.put("bundleId", bundleId);
        request.put("supportTier", "verified");
        request.put("allowedRuntimes", List.of(Map.of("loader", "vanilla", "namespace", "named")));
        write(folder.resolve("session-request.json"), request);
        List<Map<String, Object>> signedIn = new ArrayList<>();
        for (String account : accounts) {
            String name = account.split(":")[0];
            boolean microsoft = account.endsWith(":microsoft");
            UUID id = microsoft ? UUID.randomUUID() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            signedIn.add(Map.of("id", id.toString(), "name", name, "microsoft", microsoft,
                    "token", microsoft ? UUID.randomUUID().toString().replace("-", "") : "0"));
        }
        write(folder.resolve("accounts.json"), Map.of("bundleId", bundleId, "accounts", signedIn));
        Map<String, Object> first = signedIn.get(0);
        return List.of("-javaagent:" + bundle.resolve("core.jar") + "=" + folder.resolve("config.json"), "-jar", game.toString(),
                "--username", (String) first.get("name"), "--uuid", (String) first.get("id"),
                "--accessToken", (String) first.get("token"));
    }

    private static void write(Path file, Object value) throws IOException {
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(value));
    }

    /** SHA-256 over each bundle file's name length, name, size and content. */
    private static String bundleId(Path bundle) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String name : BUNDLE) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
            digest.update(bytes);
            digest.update(ByteBuffer.allocate(8).putLong(Files.size(bundle.resolve(name))).array());
            try (InputStream in = Files.newInputStream(bundle.resolve(name))) {
                digest.update(in.readAllBytes());
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
