/*
 * Publishes a session's identity and module catalog as JSON files in a session directory. open
 * picks one of two paths. In a launched session, a session-request.json next to the config must
 * belong to the same bundle as the running core.jar. Otherwise a per-process directory under
 * runtime is used, unless the config directory is already a session- directory. The constructor
 * checks a request against the host and the bundle digest and, only on a match, adds the protocol
 * fields that let hello write hello.json. Catalog snapshots go through a DocumentWriter into
 * runtime-modules.json, and finish flushes that file and moves it to final-modules.json.
 */
package neutron.core.adapter.session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.DocumentWriter;
import neutron.spi.Host;

public final class SessionPublication {

    private final Path directory;
    /**
     * Insertion-ordered, so the written JSON lists session, mcVersion, namespace and flavor first,
     * then the protocol fields when a request was accepted.
     */
    private final Map<String, Object> identity = new LinkedHashMap<>();
    public final boolean standalonePreferences;
    /**
     * Set by requestPublish and cleared by finish, so finish moves the file only when a snapshot
     * was requested since the last finish.
     */
    private boolean published;
    private final DocumentWriter writer;

    public static SessionPublication open(Host host, Path config)
            throws Exception {

        Path parent = config.getParent();
        Path request = parent.resolve("session-request.json");
        // Negating notExists treats an undeterminable existence as present, sending that case down
        // the validated path; NOFOLLOW_LINKS tests a link itself rather than its target.
        boolean launched =
                !Files.notExists(request, LinkOption.NOFOLLOW_LINKS);

        if (launched) {

            CodeSource source = SessionPublication.class
                    .getProtectionDomain().getCodeSource();

            if (source == null) {
                throw new IOException("Missing staged core code source");
            }

            // toRealPath resolves links, so the name and same-file checks compare where the jar
            // actually lives.
            Path core = Paths.get(source.getLocation().toURI())
                    .toRealPath();

            // The jar's directory must be the grandparent of the request: with core at B/core.jar,
            // only a request at B/X/session-request.json is accepted.
            if (!"core.jar".equals(
                    core.getFileName().toString())
                    || !Files.isSameFile(
                    core.getParent(), parent.getParent())) {

                throw new IOException(
                        "Session request outside the running bundle");
            }

            return new SessionPublication(host, parent,
                    ConfigDocument.load(request),
                    bundleId(core.getParent()));
        }

        // getFileName is null for a root path, which also takes the per-process branch.
        if (parent.getFileName() == null
                || !parent.getFileName()
                .toString()
                .startsWith("session-")) {

            RuntimeMXBean vm =
                    ManagementFactory.getRuntimeMXBean();

            // The part of the runtime name before the first "@" is joined to the VM start time; a
            // name "4242@h" with start time 1700 gives runtime/4242-1700.
            parent = parent.resolve("runtime")
                    .resolve(vm.getName()
                            .split("@", 2)[0]
                            + "-"
                            + vm.getStartTime());
        }

        return new SessionPublication(host, parent, null, null);
    }

    SessionPublication(Host host, Path directory, Map<?, ?> request,
                       String digest)
            throws IOException {

        this.directory = directory;

        // Only Boolean.TRUE counts, so a string "true" leaves it false; a failed check below
        // throws before the object is usable.
        standalonePreferences =
                request != null
                        && Boolean.TRUE.equals(
                        request.get("standalonePreferences"));

        // The writer saves requested snapshots to runtime-modules.json in this directory when
        // flushed.
        writer = new DocumentWriter(value ->
                JsonDocuments.save(directory.resolve(
                        "runtime-modules.json"), value));

        String session =
                directory.getFileName().toString();

        identity.put("session", session);
        identity.put("mcVersion", host.releaseId());
        identity.put("namespace", host.namespace());
        identity.put("flavor", host.loader());

        if (request == null) {
            return;
        }

        Object tier = request.get("supportTier");

        // BigDecimal.equals also compares scale, so a protocolVersion of 2.0 with scale 1 does not
        // match; every listed field must agree or the whole request is rejected.
        if (!BigDecimal.valueOf(2L).equals(
                request.get("protocolVersion"))
                || !session.equals(request.get("session"))
                || !host.releaseId()
                .equals(request.get("mcVersion"))
                || digest == null
                || !digest.equals(
                request.get("bundleId"))
                || (!"verified".equals(tier)
                && !"experimental".equals(tier))
                || !allowed(request.get(
                "allowedRuntimes"), host)) {

            throw new IOException("Session request does not match "
                    + "the loaded bundle and runtime");
        }

        // These keys are added only after every check passes; hello and accountDirectory depend on
        // their presence.
        identity.put("protocolVersion", 2);
        identity.put("bundleId", digest);
        identity.put("supportTier", tier);
        identity.put("loader", host.loader());
    }

    public Path accountDirectory() {

        // Non-null only for an accepted request, because bundleId is put only after validation.
        return identity.containsKey("bundleId")
                ? directory
                : null;
    }

    public String accountBundle() {

        return (String) identity.get("bundleId");
    }

    /**
     * True when any map entry of the list has loader and namespace both equal to the host's;
     * non-map entries are skipped and a non-list value denies.
     */
    private static boolean allowed(Object runtimes, Host host) {

        if (!(runtimes instanceof List)) {
            return false;
        }

        for (Object item : (List<?>) runtimes) {

            if (!(item instanceof Map)) {
                continue;
            }

            Map<?, ?> runtime = (Map<?, ?>) item;
            if (host.loader()
                    .equals(runtime.get("loader"))
                    && host.namespace().equals(
                    runtime.get("namespace"))) {

                return true;
            }
        }

        return false;
    }

    /**
     * A backslash separator selects the .dll name, any other separator the .so name.
     */
    static final String NATIVE_LIBRARY =
            File.separatorChar == '\\'
                    ? "neutron.dll"
                    : "libneutron.so";

    static String bundleId(Path bundle)
            throws IOException, NoSuchAlgorithmException {

        MessageDigest digest =
                MessageDigest.getInstance("SHA-256");

        // One buffer is reused for all four files.
        byte[] buffer = new byte[32_768];

        // The file order is part of the hash, so reordering these names changes every bundle id.
        for (String name : new String[]{
                "core.jar",
                NATIVE_LIBRARY,
                "modules.json",
                "neutron-boot.jar"}) {

            Path path = bundle.resolve(name);

            if (!Files.isRegularFile(
                    path,
                    LinkOption.NOFOLLOW_LINKS)) {

                throw new IOException(
                        "Invalid bundle file " + path);
            }

            // Each file contributes its length-prefixed name and its size before its contents
            byte[] filename =
                    name.getBytes(StandardCharsets.UTF_8);

            // The 4-byte length prefix keeps the boundary between name and content unambiguous, so
            // bytes cannot shift between them without changing the hash.
            digest.update(
                    ByteBuffer.allocate(4)
                            .putInt(filename.length)
                            .array());

            digest.update(filename);

            long size = Files.size(path);

            digest.update(
                    ByteBuffer.allocate(8)
                            .putLong(size)
                            .array());

            try (InputStream in =
                         Files.newInputStream(path)) {

                int count;

                while ((count = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                    // size counts down from Files.size, so a nonzero remainder means the file grew
                    // or shrank during reading.
                    size -= count;
                }
            }

            if (size != 0) {
                throw new IOException(
                        "Bundle file changed while hashing "
                                + path);
            }
        }

        StringBuilder hex =
                new StringBuilder(64);

        for (byte b : digest.digest()) {

            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest.
            hex.append(String.format(
                    "%02x",
                    b & 0xFF));
        }

        return hex.toString();
    }

    public void hello() throws IOException {

        // Deleted even when no protocol was negotiated, so a final file from an earlier run is
        // never left in place.
        Files.deleteIfExists(directory.resolve(
                "final-modules.json"));

        if (!identity.containsKey(
                "protocolVersion")) {
            return;
        }

        Map<String, Object> hello =
                new LinkedHashMap<>(identity);

        // Added to a copy, so later snapshots built from identity carry no type field.
        hello.put("type", "Hello");

        JsonDocuments.save(directory.resolve(
                "hello.json"), hello);
    }

    void publish(List<?> catalog)
            throws IOException {

        // Requests the snapshot and then flushes it at once.
        requestPublish(catalog);

        flush();
    }

    void flush() throws IOException {

        writer.flush();
    }

    public void requestPublish(List<?> catalog) {

        Map<String, Object> snapshot =
                new LinkedHashMap<>(identity);

        snapshot.put("modules", catalog);

        writer.request(snapshot);

        published = true;
    }

    public void finish() throws IOException {

        if (!published) {
            return;
        }

        flush();

        // The flush comes first so the moved file holds the latest snapshot; Files::move performs
        // the rename.
        JsonDocuments.publish(directory.resolve(
                        "runtime-modules.json"),
                directory.resolve(
                        "final-modules.json"),
                Files::move);

        published = false;
    }
}
