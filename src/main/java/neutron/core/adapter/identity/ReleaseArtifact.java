/*
 * Finds the jar or directory a client class was loaded from and reads two pieces of release
 * evidence from it: the id in version.json, and the string literal assigned to VERSION_STRING in
 * the static initializer of the Realms constants class. read reduces the code source URL to the
 * artifact root, entry copies each file under a size cap, and parse turns the bytes into the two
 * fields. When the location cannot be resolved, both fields are null instead of an exception.
 */
package neutron.core.adapter.identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import neutron.core.module.config.Json;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.LookupSwitchInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TableSwitchInsnNode;

final class ReleaseArtifact {
    private static final String REALMS = "net/minecraft/realms/RealmsSharedConstants";
    /**
     * Release id from version.json, or null when that file is absent.
     */
    final String metadata;
    /**
     * VERSION_STRING literal from the Realms class, or null when the class is absent or its
     * initializer is not a single straight-line assignment.
     */
    final String legacy;

    private ReleaseArtifact(final String metadata, final String legacy) {
        this.metadata = metadata;
        this.legacy = legacy;
    }

    static ReleaseArtifact read(final Class<?> anchor) throws IOException, URISyntaxException, Json.ParseException {
        final CodeSource source = anchor.getProtectionDomain().getCodeSource();
        URL url = source == null ? null : source.getLocation();
        final String classEntry = anchor.getName().replace('.', '/') + ".class";
        // A jar URL is reduced to the URL of the jar file itself; a null entry name means the URL
        // names the whole jar.
        if (url != null && "jar".equals(url.getProtocol())) {
            final URLConnection connection = url.openConnection();
            if (!(connection instanceof JarURLConnection)) return new ReleaseArtifact(null, null);
            final JarURLConnection location = (JarURLConnection) connection;
            // Only a class entry URL is accepted as pointing into the client's jar.
            final String entry = location.getEntryName();
            if (entry != null && !entry.endsWith(".class")) return new ReleaseArtifact(null, null);
            url = location.getJarFileURL();
        }
        // Only file and union locations are followed; any other protocol yields no evidence.
        if (url == null || (!"file".equals(url.getProtocol()) && !"union".equals(url.getProtocol())))
            return new ReleaseArtifact(null, null);
        Path artifact = Paths.get(url.toURI());
        // When the location is the class file itself, the path must end with the class's package
        // path, and the root is reached by climbing one parent per path element; for a.b.C the
        // path a/b/C.class has three elements, so three getParent calls.
        if (artifact.getFileName() != null && artifact.getFileName().toString().endsWith(".class")) {
            final Path classPath = artifact.getFileSystem().getPath(classEntry);
            if (!artifact.endsWith(classPath)) return new ReleaseArtifact(null, null);
            for (int i = 0; i < classPath.getNameCount(); i++) {
                artifact = artifact.getParent();
                if (artifact == null) return new ReleaseArtifact(null, null);
            }
        }

        if (Files.notExists(artifact)) return new ReleaseArtifact(null, null);
        if (Files.isDirectory(artifact)) {
            // A directory root is read like an unpacked jar, with the same entry names resolved
            // under it.
            return parse(entry(artifact, null, "version.json"),
                    entry(artifact, null, REALMS + ".class"));
        }
        try (final JarFile jar = new JarFile(artifact.toFile())) {
            return parse(entry(null, jar, "version.json"), entry(null, jar, REALMS + ".class"));
        }
    }

    /**
     * Only one source is used: a null jar means the entry is read from dir. A missing entry gives
     * null.
     */
    private static byte[] entry(final Path dir, final JarFile jar, final String name) throws IOException {
        final InputStream stream;
        if (jar == null) {
            final Path file = dir.resolve(name);
            if (Files.notExists(file)) return null;
            stream = Files.newInputStream(file);
        } else {
            final JarEntry e = jar.getJarEntry(name);
            if (e == null) return null;
            stream = jar.getInputStream(e);
        }
        try (final InputStream in = stream) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Caps each entry at 65536 bytes; the check runs before each write, so a file of
                // exactly 65536 bytes passes and one more byte throws.
                if (out.size() + n > (1 << 16)) throw new IOException("Oversized " + name);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static ReleaseArtifact parse(final byte[] json, final byte[] realms) throws Json.ParseException {
        String release = null;
        if (json != null) {
            final Object body = Json.parse(new String(json, StandardCharsets.UTF_8));
            if (!(body instanceof Map<?, ?>)) throw new IllegalArgumentException("Invalid version.json object");
            final Map<?, ?> object = (Map<?, ?>) body;
            final Object id = object.get("id");
            // version.json must be an object with a non-empty string id and stable set to boolean
            // true; anything else throws instead of counting as absent.
            if (!(id instanceof String) || ((String) id).isEmpty()
                    || !Boolean.TRUE.equals(object.get("stable")))
                throw new IllegalArgumentException("Invalid or unstable version.json id=" + id);
            release = (String) id;
        }
        return new ReleaseArtifact(release, realms == null ? null : legacyLiteral(realms));
    }

    private static String legacyLiteral(final byte[] bytes) {
        final ClassNode node = new ClassNode();
        // Debug info and frames are skipped because only the instruction list is inspected.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!REALMS.equals(node.name)) throw new IllegalArgumentException("Wrong Realms class owner");
        for (final MethodNode method : node.methods) {
            if (!"<clinit>".equals(method.name)) continue;
            String value = null;
            AbstractInsnNode previous = null;
            // Any exception handler, jump or switch means the field is not set by a single
            // straight-line assignment, so no literal is reported.
            if (!method.tryCatchBlocks.isEmpty()) return null;
            final Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                final AbstractInsnNode insn = iterator.next();
                // Negative opcodes mark labels, line numbers and frames, which are not real
                // instructions; skipping them keeps previous on the last real instruction.
                if (insn.getOpcode() < 0) continue;
                if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode
                        || insn instanceof LookupSwitchInsnNode) return null;
                if (insn.getOpcode() == Opcodes.PUTSTATIC) {
                    final FieldInsnNode f = (FieldInsnNode) insn;
                    if (REALMS.equals(f.owner) && "VERSION_STRING".equals(f.name)
                            && "Ljava/lang/String;".equals(f.desc)) {
                        // The literal must be pushed by the instruction just before PUTSTATIC, and
                        // a second assignment to the field discards the result.
                        if (value != null || !(previous instanceof LdcInsnNode)) return null;
                        final Object literal = ((LdcInsnNode) previous).cst;
                        if (!(literal instanceof String)) return null;
                        value = (String) literal;
                    }
                }
                previous = insn;
            }
            // Only the first <clinit> is examined, and a class file has at most one.
            return value;
        }
        return null;
    }
}
