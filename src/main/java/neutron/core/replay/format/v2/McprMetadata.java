/*
 * Reads the metaData.json entry of an MCPR archive: protocol, game version, start date, duration
 * and server name. requireGame refuses archives recorded for another game.
 */
package neutron.core.replay.format.v2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import neutron.core.module.config.Json;

/** The recording facts an MCPR archive stores beside its packet stream. */
public final class McprMetadata {
   public final int protocol;
   /** The "mcversion" value, or an empty string when the archive names none. */
   public final String release;
   public final long dateMillis;
   public final long durationMillis;
   /** Null when the archive names no server. */
   public final String serverName;

   private McprMetadata(Map<?, ?> json) {
      this.protocol = (int) number(json.get("protocol"));
      this.release = json.get("mcversion") instanceof String ? (String) json.get("mcversion") : "";
      this.dateMillis = number(json.get("date"));
      this.durationMillis = number(json.get("duration"));
      this.serverName = json.get("serverName") instanceof String ? (String) json.get("serverName") : null;
   }

   /** Missing or non-numeric values read as 0. */
   private static long number(Object value) {
      return value instanceof Number ? ((Number) value).longValue() : 0L;
   }

   public static McprMetadata read(ZipFile archive) throws IOException {
      ZipEntry entry = archive.getEntry("metaData.json");
      if (entry == null || entry.isDirectory())
         throw new IOException("Missing MCPR entry metaData.json");
      String text;
      try (InputStream in = archive.getInputStream(entry)) {
         text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      Object json;
      try {
         json = Json.parse(text);
      } catch (Json.ParseException malformed) {
         throw new IOException("Invalid MCPR metadata", malformed);
      }
      if (!(json instanceof Map))
         throw new IOException("Invalid MCPR metadata");
      return new McprMetadata((Map<?, ?>) json);
   }

   /** An archive without a game version passes on its protocol alone. */
   public void requireGame(int expectedProtocol, String expectedRelease) throws IOException {
      if (this.protocol != expectedProtocol)
         throw new IOException("Unsupported Minecraft protocol " + this.protocol);
      if (!this.release.isEmpty() && !this.release.equals(expectedRelease))
         throw new IOException("Unsupported Minecraft version " + this.release);
   }
}
