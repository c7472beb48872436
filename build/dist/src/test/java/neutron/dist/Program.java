/*
 * Job-test helper: starts the program the way a user does, java -javaagent:<core jar> -jar <game
 * jar> or through the launcher stand-in, with user.home, java.io.tmpdir and NEUTRON_CONFIG_DIR
 * pointed into a test folder, and drives the stand-in game through its console. It collects the
 * output, saves frames as PNG and reads the preference and session files the program writes.
 */
package neutron.dist;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import neutron.core.module.config.Json;

final class Program implements AutoCloseable {
    static final Path CORE = Paths.get(System.getProperty("neutron.core"));
    static final Path GAME = Paths.get(System.getProperty("neutron.game"));
    static final Path LEGACY = Paths.get(System.getProperty("neutron.legacy"));
    /** The java command of the JVM running the tests, which starts the game and the services. */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    final Path home;
    final Path root;
    final Path temp;
    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();
    private int frames;

    private Program(Path home, List<String> start) throws IOException {
        this.home = home;
        this.root = home.resolve(".config/neutron");
        this.temp = Files.createDirectories(home.resolve("tmp"));
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(start);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("NEUTRON_CONFIG_DIR", root.toString());
        // In the environment, so that they reach the game the launcher stand-in starts too.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home + " -Djava.io.tmpdir=" + temp
                + " -Djava.awt.headless=true -Dneutron.test.smoke=true");
        builder.redirectErrorStream(true);
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) output.append(line).append('\n');
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A core jar on a game jar, as the user starts them, with any further JVM options (e.g. -Dname=value). */
    static Program launch(Path core, Path game, Path home, String... options) throws IOException {
        List<String> start = new ArrayList<>(List.of(options));
        start.addAll(List.of("-javaagent:" + core, "-jar", game.toString()));
        return new Program(home, start);
    }

    /**
     * The core on the 1.21.4 stand-in game as the launcher stand-in starts them (its README command),
     * with its bundle in home/bundle, the session folder bundle/session-1 and the accounts
     * (NAME[:microsoft]), the first signed in; once the session has registered the menu key.
     */
    static Program launched(Path home, String... accounts) throws Exception {
        List<String> start = new ArrayList<>(List.of("-cp", Service.JAR, "standin.servers.Launcher", CORE.toString(),
                GAME.toString(), home.resolve("bundle").toString()));
        start.addAll(List.of(accounts));
        Program program = new Program(home, start);
        return program.await("[InputBackend] register Open Neutron Menu");
    }

    /** The core jar on the 1.21.4 stand-in game, once its session runs and has published its modules. */
    static Program start(Path home, String... options) throws Exception {
        Program program = launch(CORE, GAME, home, options);
        program.await("[InputBackend] register Open Neutron Menu");
        for (int i = 0; i < 200 && files(program.release().resolve("runtime"), "runtime-modules.json").isEmpty(); i++) {
            Thread.sleep(50);
        }
        return program;
    }

    /**
     * The 1.21.4 start with one module bound to J (36) and these stored settings (JSON members),
     * published as available, in a world.
     */
    static Program start(Path home, String module, String settings) throws Exception {
        return start(home, module, settings, new String[0]);
    }

    /** The same with further JVM options. */
    static Program start(Path home, String module, String settings, String[] options) throws Exception {
        Path release = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        Files.writeString(release.resolve("config.json"), "{\"modules\": {\"" + module
                + "\": {\"keybind\": 36, \"settings\": {" + settings + "}}}}");
        Program program = start(home, options);
        if (!Boolean.TRUE.equals(program.published("runtime-modules.json").get(module).get("available"))) {
            throw new AssertionError(module + " is not available:\n" + program.output());
        }
        return program.send("join", "tick 2");
    }

    /** The 1.21.4 start with these stored module preferences (members of "modules" in config.json), in a world. */
    static Program startWith(Path home, String modules) throws Exception {
        Path release = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        Files.writeString(release.resolve("config.json"), "{\"modules\": {" + modules + "}}");
        return start(home).send("join", "tick 2");
    }

    /** Sends console commands, one a line. */
    Program send(String... commands) throws IOException {
        for (String command : commands) input.write(command + "\n");
        input.flush();
        return this;
    }

    /** Waits up to 60 s until the output holds the text. */
    Program await(String text) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !output.toString().contains(text); ) {
            if (System.nanoTime() > end || !process.isAlive() && !output.toString().contains(text)) {
                throw new AssertionError("No \"" + text + "\" in:\n" + output);
            }
            Thread.sleep(20);
        }
        return this;
    }

    /** Draws a frame now and reads it back. */
    BufferedImage frame() throws Exception {
        Path file = home.resolve("frame-" + ++frames + ".png");
        send("frame " + file).await("[Game] frame " + file);
        return ImageIO.read(file.toFile());
    }

    /** Pixels that differ between two frames inside a rectangle. */
    static int changed(BufferedImage a, BufferedImage b, int x, int y, int width, int height) {
        int count = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) if (a.getRGB(i, j) != b.getRGB(i, j)) count++;
        }
        return count;
    }

    /** Quits through the console and returns everything the program printed. */
    String quit() throws Exception {
        send("quit");
        if (!process.waitFor(60, TimeUnit.SECONDS)) throw new AssertionError("Still running:\n" + output);
        Thread.sleep(100);
        return output.toString();
    }

    String output() {
        return output.toString();
    }

    Path release() {
        return root.resolve("standalone/1.21.4");
    }

    /** A JSON file the program wrote. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> json(Path file) throws Exception {
        return (Map<String, Object>) Json.parse(Files.readString(file));
    }

    /** The stored preferences of one module. */
    @SuppressWarnings("unchecked")
    Map<String, Object> preferences(String module) throws Exception {
        return (Map<String, Object>) ((Map<String, Object>) json(release().resolve("config.json")).get("modules"))
                .get(module);
    }

    /** The files under a folder whose names start with a prefix. */
    static List<Path> files(Path folder, String prefix) throws IOException {
        if (!Files.exists(folder)) return List.of();
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(file -> file.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        } catch (UncheckedIOException vanished) {
            // A file the program was writing and renaming went away during the walk: walk again.
            return files(folder, prefix);
        }
    }

    /** The rows of the published module catalog in the first file of that name. */
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> published(String file) throws Exception {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) json(files(release().resolve("runtime"), file)
                .get(0)).get("modules");
        return rows.stream().collect(Collectors.toMap(row -> (String) row.get("name"), row -> row));
    }

    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
