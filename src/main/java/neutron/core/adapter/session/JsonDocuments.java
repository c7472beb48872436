/*
 * Reads and writes JSON documents as UTF-8 files. load treats a missing file as an empty object,
 * and save writes a forced temporary file in the target's directory and then moves it over the
 * target. The Move hook lets callers replace Files.move, and publish falls back to a plain
 * replacing move plus an explicit force when the file system cannot move atomically.
 */
package neutron.core.adapter.session;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.Json;

final class JsonDocuments {
  private JsonDocuments() {}

  static Object parse(byte[] bytes) throws IOException {
    try {
      return Json.parse(new String(bytes, StandardCharsets.UTF_8));
    } catch (Json.ParseException invalid) {
      throw new IOException("Invalid JSON document", invalid);
    }
  }

  static Map<?, ?> load(Path path) throws IOException {
    Object value;
    try {
      value = parse(Files.readAllBytes(path));
    } catch (NoSuchFileException absent) {
      // A missing file yields a fresh empty mutable map rather than an error; any other read
      // failure propagates.
      return new LinkedHashMap<>();
    }
    if (!(value instanceof Map<?, ?>)) throw new IOException("Expected JSON object in " + path);
    return (Map<?, ?>) value;
  }

  static void save(Path path, Object value) throws IOException {
    save(path, value, Files::move);
  }

  static void save(Path path, Object value, Move move) throws IOException {
    Files.createDirectories(path.getParent());
    // Created beside the target, so the later move stays on one file system.
    Path temp = Files.createTempFile(path.getParent(), ".neutron-", ".json");
    try {
      DocumentFiles.writeAndForce(temp, Json.toJson(value).getBytes(StandardCharsets.UTF_8));
      publish(temp, path, move);
    } finally {
      // After a successful move the temporary path no longer exists, so this only removes what a
      // failed write or move left behind.
      Files.deleteIfExists(temp);
    }
  }

  static void publish(Path source, Path path, Move move) throws IOException {
    try {
      move.apply(source, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException unsupported) {
      move.apply(source, path, StandardCopyOption.REPLACE_EXISTING);
      DocumentFiles.forceFile(path);
    }
    // Forces the directory as well, so the rename itself is durable.
    DocumentFiles.forceDirectory(path);
  }

  interface Move {
    Path apply(Path source, Path target, CopyOption... options) throws IOException;
  }
}
