/*
 * Job-test helper: starts a stand-in service with the command the README gives, java -cp
 * stubs/servers/target/standin-servers.jar standin.servers.NAME ARGS, and reads what it prints: its
 * address at the end of the first line, then a line for each request it served.
 */
package neutron.dist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

final class Service implements AutoCloseable {
    static final String JAR = System.getProperty("neutron.servers");

    private final Process process;
    private final Writer input;
    private final List<String> printed = new CopyOnWriteArrayList<>();

    Service(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Program.JAVA, "-cp", JAR, "standin.servers." + name));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) printed.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 1000 && printed.isEmpty() && process.isAlive(); i++) Thread.sleep(20);
        if (printed.isEmpty()) throw new AssertionError(name + " printed no address");
    }

    /** The address the service printed: the last word of its first line. */
    String address() {
        return printed.get(0).substring(printed.get(0).lastIndexOf(' ') + 1);
    }

    /** The lines printed after the first, without their "[Service] " tag. */
    List<String> log() {
        return printed.subList(1, printed.size()).stream().map(line -> line.replaceFirst("^\\[\\w+\\] ", "")).toList();
    }

    /** A line on the service's input. */
    void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
