/*
 * Adapts a running session to the Host interface. Identity queries delegate to a ReleaseIdentity,
 * the client class and Instrumentation are returned as given, and game classes are defined through
 * the supplied function. The constructor resolves a config file path once through
 * ConfigPaths.prepare, and configDir reports that file's parent. Logging prints to standard output
 * and copies smoke messages to a file when a system property is set; the two-argument form also
 * records the error and prints the stack trace.
 */
package neutron.core.adapter.session;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Function;

import neutron.core.adapter.identity.ReleaseIdentity;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.ConfigPaths;
import neutron.spi.Host;

final class SessionHost implements Host {

    private final Instrumentation instrumentation;
    private final Class<?> client;
    private final Function<byte[], Class<?>> define;
    private final ReleaseIdentity identity;
    /**
     * Package-visible and not final, so it can be reassigned after construction; configDir reads
     * it on every call.
     */
    Path config;

    SessionHost(Instrumentation instrumentation, Class<?> client,
                Function<byte[], Class<?>> define, ReleaseIdentity identity,
                String reportedConfigDir) throws IOException {

        this.instrumentation = instrumentation;
        this.client = client;
        this.define = define;
        this.identity = identity;
        // Resolved eagerly, so an IOException while preparing the path fails construction instead
        // of a later call.
        this.config = configFile(identity.releaseId(), reportedConfigDir);
    }

    static Path configFile(String release, String reported)
            throws IOException {

        return ConfigPaths.prepare(ConfigPaths.defaultRoot(),
                release, reported);
    }

    @Override
    public String releaseId() {

        return identity.releaseId();
    }

    @Override
    public String namespace() {

        return identity.namespace();
    }

    @Override
    public String loader() {

        return identity.loader();
    }

    @Override
    public Class<?> clientClass() {

        return client;
    }

    @Override
    public Instrumentation instrumentation() {

        return instrumentation;
    }

    @Override
    public Class<?> defineGameClass(String name, byte[] bytes) {

        // The name argument is ignored; the defined class comes from the bytes passed to the
        // define function alone.
        return define.apply(bytes);
    }

    @Override
    public File configDir() {

        // Returns the directory holding the config file; a single-element path has no parent and
        // would throw here.
        return config.getParent().toFile();
    }

    @Override
    public void log(String message) {

        String line = "[Neutron] " + message;

        System.out.println(line);

        // Smoke-test messages are also appended to a log file under the config root
        if (Boolean.getBoolean("neutron.test.smoke")
                && message.startsWith("smoke ")) {
            try {
                Path root = ConfigPaths.defaultRoot();

                // Creating the root first lets the CREATE and APPEND write succeed on a fresh
                // install; each call appends one "\n"-terminated line.
                Files.createDirectories(root);
                Files.write(root.resolve("neutron.log"),
                        (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);

            } catch (IOException failure) {
                // The write failure is reported but not rethrown, so logging never fails its
                // caller.
                System.err.println(
                        "Could not write smoke diagnostic: " + failure);
            }
        }
    }

    @Override
    public void log(String message, Throwable failure) {

        // Recording comes first, so the diagnostic is kept even if printing fails; failure must be
        // non-null because printStackTrace is called on it.
        ConfigDiagnostics.recordError(message, failure);

        log(message);

        failure.printStackTrace(System.err);
    }
}
