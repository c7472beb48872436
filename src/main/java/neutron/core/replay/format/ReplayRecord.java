/*
 * One record streamed by a ReplayReader: its NRP tag, its time and its payload. A META payload is
 * decoded on request by meta.
 */
package neutron.core.replay.format;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A tagged, timestamped record; MCPR packets arrive as {@link NrpFormat#TAG_PACKET}. */
public final class ReplayRecord {
   public final int tag;
   /** Time in nanoseconds from the start of the recording. */
   public final long timeNanos;
   public final byte[] payload;

   public ReplayRecord(int tag, long timeNanos, byte[] payload) {
      this.tag = tag;
      this.timeNanos = timeNanos;
      this.payload = payload;
   }

   /**
    * Decodes a META payload: a 4-byte pair count, then a 2-byte length and its UTF-8 bytes for
    * each key and each value. A negative count, a short payload or bytes left over throw
    * IllegalStateException.
    */
   public Map<String, String> meta() {
      Map<String, String> pairs = new LinkedHashMap<String, String>();
      try {
         ByteBuffer in = ByteBuffer.wrap(this.payload);
         int count = in.getInt();
         if (count < 0) {
            throw new IllegalStateException("Negative metadata count " + count);
         }
         for (int i = 0; i < count; i++) {
            String key = text(in);
            pairs.put(key, text(in));
         }
         if (in.hasRemaining()) {
            throw new IllegalStateException("Trailing metadata bytes");
         }
      } catch (BufferUnderflowException truncated) {
         throw new IllegalStateException("Truncated metadata", truncated);
      }
      return pairs;
   }

   private static String text(ByteBuffer in) {
      byte[] bytes = new byte[in.getShort() & 0xffff];
      in.get(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
   }
}
