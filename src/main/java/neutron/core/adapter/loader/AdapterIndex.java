/*
 * Picks one provider entry for a requested release out of a JSON index read from a stream, and
 * turns its hex digest into bytes. select buffers the stream up to a size limit, parses it with
 * Json, and checks every row in the providers array before anything is returned. A bad or
 * duplicate row makes the whole index fail, even when it is not the row being asked for. The
 * object and string helpers turn wrong JSON shapes into IOException, so callers only have to
 * handle one kind of failure.
 */
package neutron.core.adapter.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

/** The fixed index inside the core jar that selects one colocated provider jar. */
final class AdapterIndex {
  static final String PATH = "META-INF/neutron/adapters/index.json";
  /**
   * Every provider jar must sit directly under this prefix; Entry rejects any other path.
   */
  static final String DIRECTORY = "META-INF/neutron/adapters/";

  private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]*");
  /**
   * Needs at least two dot-separated numeric parts: "1.20" and "1.20.1" match, but "1" and "1.x"
   * do not.
   */
  private static final Pattern RELEASE = Pattern.compile("[0-9]+(\\.[0-9]+)+");
  private static final Pattern BINARY_NAME =
      Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)+");
  /**
   * Exactly 64 hex digits, which is 32 bytes once decoded.
   */
  private static final Pattern DIGEST = Pattern.compile("[0-9a-fA-F]{64}");

  private AdapterIndex() {}

  static final class Entry {
    final String factory;
    final String path;
    final byte[] sha256;

    /**
     * The jar path is not free-form; it must equal the prefix plus the id, so id "a_1" requires
     * jar "META-INF/neutron/adapters/a_1.jar".
     */
    Entry(String id, Map<?, ?> row) throws IOException {
      factory = string(row, "factory");
      path = string(row, "jar");
      String digest = string(row, "sha256");
      if (!BINARY_NAME.matcher(factory).matches()
          || !path.equals(DIRECTORY + id + ".jar")
          || !DIGEST.matcher(digest).matches()) {
        throw new IOException("Invalid factory, jar path or SHA-256 in adapter index for " + factory);
      }
      // Each pair of hex digits becomes one byte, so a digest starting "ff" gives a first byte of
      // 255 cast to (byte) -1.
      sha256 = new byte[32];
      for (int i = 0; i < sha256.length; i++) {
        sha256[i] =
            (byte) Integer.parseInt(digest.substring(i * 2, i * 2 + 2), 16);
      }
    }
  }

  /** Selects exactly one provider for the release and SPI revision this core supports. */
  static Entry select(InputStream input, String releaseId) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = input.read(buffer)) != -1) {
      data.write(buffer, 0, n);
      // The check runs after each append, so an index of exactly 1,048,576 bytes is accepted and
      // one more byte is rejected.
      if (data.size() > (1 << 20)) {
        throw new IOException("Adapter index exceeds 1 MiB");
      }
    }
    Object document;
    try {
      document = Json.parse(new String(data.toByteArray(), StandardCharsets.UTF_8));
    } catch (Json.ParseException | NumberFormatException e) {
      throw new IOException("Malformed adapter index", e);
    }
    Object rows = object(document).get("providers");
    if (!(rows instanceof List)) {
      throw new IOException("Expected providers array in adapter index");
    }
    Entry selected = null;
    Set<String> providers = new HashSet<String>();
    Set<String> releases = new HashSet<String>();
    for (Object value : (List<?>) rows) {
      Map<?, ?> row = object(value);
      String id = string(row, "id");
      // The set is only updated after the pattern passes, and a repeated id makes add return
      // false.
      if (!ID.matcher(id).matches() || !providers.add(id)) {
        throw new IOException("Invalid or duplicate provider id: " + id);
      }
      Object revision = row.get("spiVersion");
      if (!(revision instanceof Number)) {
        throw new IOException("Missing or invalid spiVersion for " + id);
      }
      // The Entry is built before the release check, so every row's factory, jar path and digest
      // are checked even if that row is never selected.
      Entry entry = new Entry(id, row);
      Object supported = row.get("releases");
      if (!(supported instanceof List) || ((List<?>) supported).isEmpty()) {
        throw new IOException("Expected nonempty releases array for " + id);
      }
      for (Object release : (List<?>) supported) {
        if (!(release instanceof String) || !RELEASE.matcher((String) release).matches()) {
          throw new IOException("Invalid release for " + id);
        }
        // This set spans all providers, so two providers claiming the same release are rejected,
        // and so is one provider listing a release twice.
        if (!releases.add((String) release)) {
          throw new IOException("Duplicate provider for release " + release);
        }
        if (release.equals(releaseId)) {
          // The SPI revision is only enforced on the row that matches, and it is compared as a
          // double, so JSON 1 and 1.0 both pass.
          if (((Number) revision).doubleValue() != 1.0) {
            throw new IOException(id + " declares SPI " + revision + ", expected " + 1);
          }
          // Because release strings are unique across the index, this assignment happens at most
          // once.
          selected = entry;
        }
      }
    }
    if (selected == null) {
      throw new IOException("Unsupported provider selection: " + releaseId);
    }
    return selected;
  }

  private static Map<?, ?> object(Object value) throws IOException {
    if (!(value instanceof Map)) {
      throw new IOException("Expected object in adapter index");
    }
    return (Map<?, ?>) value;
  }

  private static String string(Map<?, ?> row, String key) throws IOException {
    Object value = row.get(key);
    // Whitespace-only values are treated as missing.
    if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
      throw new IOException("Missing or invalid adapter index field " + key);
    }
    return (String) value;
  }
}
