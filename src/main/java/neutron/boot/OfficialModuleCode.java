/*
 * Maps class names listed in a tab-separated index inside the core jar to module archives, and
 * serves their class bytes once an archive is verified. The constructor parses only the index and
 * fills owners. Each archive is read lazily, on the first classBytes or source call for one of its
 * classes, then cached under this object's lock until close. After close, ownership queries still
 * answer but loading throws.
 */
package neutron.boot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves official module classes listed in an index inside the core jar. Each module archive is
 * taken from the install directory or from the core jar once its SHA-256 hash matches the index.
 * Core, the adapter loader, packages and the module lifecycle are never served from here.
 */
public final class OfficialModuleCode implements Closeable {
  /**
   * The constructor accepts only these two index entries and rejects any other path before opening
   * the jar.
   */
  public static final String CORE_INDEX = "META-INF/neutron/official-code.tsv";
  public static final String LEGACY_INDEX = "META-INF/neutron/legacy-official-code.tsv";
  /**
   * A 16 MiB cap. It applies to the index text, to each archive file, and to the combined unzipped
   * size of all entries in one archive.
   */
  private static final int LIMIT = 16 * 1024 * 1024;

  private final Path core;
  private final Path installed;
  /**
   * Maps each class name to its owning archive, and several names share one Archive. It is filled
   * only in the constructor.
   */
  private final Map<String, Archive> owners = new HashMap<>();
  private boolean closed;

  public OfficialModuleCode(Path core, Path installed, String indexPath) throws IOException {
    if (!CORE_INDEX.equals(indexPath) && !LEGACY_INDEX.equals(indexPath))
      throw new IllegalArgumentException("Unknown official module index: " + indexPath);
    this.core = core;
    this.installed = installed;
    try (JarFile jar = new JarFile(core.toFile())) {
      JarEntry index = jar.getJarEntry(indexPath);
      // A core jar without this index yields an instance that owns nothing.
      if (index == null) return;
      Map<String, Archive> modules = new HashMap<>();
      try (InputStream input = jar.getInputStream(index)) {
        String text = new String(read(input, LIMIT), StandardCharsets.UTF_8);
        if (text.isEmpty()) return;
        // Each line holds a module id, a 64-character lowercase hex hash and a class name,
        // separated by tabs. Splitting with -1 keeps trailing empty fields, so a line ending in a
        // tab has four fields and is rejected. A blank line inside the text also fails, while a
        // final newline is dropped by split.
        for (String line : text.split("\r?\n")) {
          String[] fields = line.split("\t", -1);
          if (fields.length != 3
              || !fields[0].matches("neutron\\.[a-z0-9]+(?:-[a-z0-9]+)*")
              || !fields[1].matches("[a-f0-9]{64}")
              || !moduleClass(fields[2]))
            throw new IOException("Invalid entry in " + indexPath);
          // The first line for an id fixes its hash. A later line with another hash, or a class
          // name listed twice even under the same module, aborts construction.
          Archive owner = modules.computeIfAbsent(fields[0], id -> new Archive(id, fields[1]));
          if (!owner.hash.equals(fields[1]) || owners.put(fields[2], owner) != null)
            throw new IOException("Inconsistent official class ownership: " + fields[2]);
          // For example, neutron.core.ui.Menu becomes the zip entry name
          // neutron/core/ui/Menu.class.
          owner.paths.add(fields[2].replace('.', '/') + ".class");
        }
      }
    }
  }

  private static boolean moduleClass(String name) {
    // At least one segment must follow neutron.core, so neutron.core alone fails. The exclusions
    // cover Core, ModuleLifecycle and their nested classes, plus the adapter loader and packages
    // trees.
    return name.matches("neutron\\.core(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)+")
        && !name.equals("neutron.core.Core")
        && !name.startsWith("neutron.core.Core$")
        && !name.startsWith("neutron.core.adapter.loader.")
        && !name.startsWith("neutron.core.packages.")
        && !name.equals("neutron.core.features.ModuleLifecycle")
        && !name.startsWith("neutron.core.features.ModuleLifecycle$");
  }

  public String resourceClass(String path) {
    // A stem containing dots is rejected, so neutron.core.X.class is not read as a class path. By
    // contrast, neutron/core/x/Y.class maps to neutron.core.x.Y when that name is owned.
    if (!path.endsWith(".class") || path.substring(0, path.length() - 6).contains(".")) return null;
    String name = path.substring(0, path.length() - 6).replace('/', '.');
    return owns(name) ? name : null;
  }

  public URL classResource(String name) {
    try {
      // The bytes are fetched, loading the archive if needed, when the URL is created, and the
      // handler serves that copy. The stream therefore keeps working after close, while a load
      // failure turns into null.
      byte[] data = classBytes(name);
      if (data == null) return null;
      return new URL(
          null,
          "neutron-module:" + name.replace('.', '/') + ".class",
          new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
              return new URLConnection(url) {
                @Override
                public void connect() {}

                @Override
                public InputStream getInputStream() {
                  return new ByteArrayInputStream(data);
                }
              };
            }
          });
    } catch (IOException unavailable) {
      return null;
    }
  }

  public Set<String> classNames() {
    // A read-only view of a key set that never changes, still valid after close.
    return Collections.unmodifiableSet(owners.keySet());
  }

  public boolean owns(String name) {
    return owners.containsKey(name);
  }

  public synchronized byte[] classBytes(String name) throws IOException {
    Archive archive = owners.get(name);
    if (archive == null) return null;
    ensureLoaded(archive);
    // A load succeeds only if every listed path was found, so this lookup is non-null. The clone
    // keeps callers from altering the cache.
    return archive.classes.get(name.replace('.', '/') + ".class").clone();
  }

  public synchronized CodeSource source(String name) throws IOException {
    Archive archive = owners.get(name);
    if (archive == null) return null;
    ensureLoaded(archive);
    return archive.source;
  }

  private void ensureLoaded(Archive archive) throws IOException {
    // After close, every lookup that needs class data fails with IOException.
    if (closed) throw new IOException("Official module loader is closed");
    if (archive.classes == null) archive.load();
  }

  @Override
  public synchronized void close() {
    closed = true;
    // Drops the cached bytes but leaves owners intact, so owns and classNames keep answering.
    // Repeated calls are harmless.
    for (Archive archive : owners.values()) archive.classes = null;
  }

  private final class Archive {
    final String id;
    final String hash;
    /**
     * The zip entry names this archive must supply, built from the index.
     */
    final Set<String> paths = new HashSet<>();
    /**
     * Null until a load completes, and null again after close.
     */
    Map<String, byte[]> classes;
    CodeSource source;

    Archive(String id, String hash) {
      this.id = id;
      this.hash = hash;
    }

    private void load() throws IOException {
      String filename = id + ".jar";
      Path file = installed == null ? null : installed.resolve(filename);
      byte[] bytes = null;
      URL location = null;
      // A symbolic link does not count as a regular file here, so a linked install copy is
      // skipped. An install copy that is unreadable, too large or has a different hash also falls
      // back to the packaged one.
      if (file != null && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
          byte[] candidate = read(in, LIMIT);
          if (hash.equals(digest(candidate))) {
            bytes = candidate;
            location = file.toUri().toURL();
          }
        } catch (IOException ignored) {
          // Fall back to the copy packaged in the core jar.
        }
      }
      // The packaged copy is the last source, so a missing entry or a hash mismatch here is fatal.
      if (bytes == null) {
        String entry = "META-INF/neutron/official/" + filename;
        try (JarFile jar = new JarFile(core.toFile())) {
          JarEntry packaged = jar.getJarEntry(entry);
          if (packaged == null) throw new IOException("Missing official code: " + id);
          try (InputStream in = jar.getInputStream(packaged)) {
            bytes = read(in, LIMIT);
          }
        }
        if (!hash.equals(digest(bytes)))
          throw new IOException("Official code hash mismatch: " + id);
        location =
            new URL(
                "jar:" + core.toUri().toURL().toExternalForm() + "!/" + entry);
      }
      Map<String, byte[]> verified = new HashMap<>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
        ZipEntry entry;
        // One budget is shared by all entries. With two 10 MiB entries, the second read exceeds
        // the 6 MiB left and throws. Entries not in paths are still read and counted, then
        // dropped.
        int remaining = LIMIT;
        while ((entry = zip.getNextEntry()) != null) {
          byte[] data = read(zip, remaining);
          remaining -= data.length;
          if (paths.contains(entry.getName()) && verified.put(entry.getName(), data) != null)
            throw new IOException("Duplicate official class: " + entry.getName());
        }
      }
      // Every listed path must appear exactly once, while extra entries are allowed.
      if (verified.size() != paths.size())
        throw new IOException("Incomplete official code: " + id);
      // The fields are assigned only at the end, so a failed load leaves classes null and the next
      // call retries it.
      this.source = new CodeSource(location, (Certificate[]) null);
      this.classes = verified;
    }
  }

  private static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int count;
    while ((count = input.read(chunk)) != -1) {
      // Reaching the limit exactly is allowed. With limit 10 and 8 bytes buffered, a 2-byte chunk
      // fits and a 3-byte chunk throws.
      if (count > limit - buffer.size()) throw new IOException("Official package too large");
      buffer.write(chunk, 0, count);
    }
    return buffer.toByteArray();
  }

  private static String digest(byte[] bytes) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder hex = new StringBuilder(64);
      for (byte b : hash) {
        // Writes two lowercase hex digits per byte, so 0xA5 gives a5, matching the index's
        // [a-f0-9]{64} form.
        hex.append(Character.forDigit((b & 0xff) >>> 4, 16));
        hex.append(Character.forDigit(b & 0xf, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new AssertionError(impossible);
    }
  }
}
