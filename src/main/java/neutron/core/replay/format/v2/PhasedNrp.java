/*
 * Revision 3 of the NRP recording format, which stores a modern connection packet by packet with
 * the protocol phase each packet belongs to. All numbers are big-endian:
 *   header  int magic 0x4E525000, u16 revision 3, int protocol, long start time in epoch
 *           milliseconds, int property count, then a key and a value for each property, each a
 *           u16 length and its modified UTF-8 bytes (the DataOutput.writeUTF form)
 *   record  u8 kind (Kind ordinal + 1), u8 phase (Phase ordinal), long nanoseconds since the
 *           capture began, int payload length, payload (one packet: VarInt packet id and body)
 *   footer  u8 0, long count of records the recorder had to drop, then the end of the file
 * The records before the first BOOTSTRAP_END are the bootstrap that opens a playback session, and
 * play times count from that record. A file that ends before its footer is refused as truncated.
 */
package neutron.core.replay.format.v2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reader and writer of phased NRP recordings. */
public final class PhasedNrp {
   public static final int MAGIC = 0x4e525000;
   public static final int REVISION = 3;
   /** Property holding the game release the recording was made with. */
   public static final String RELEASE = "mcversion";
   /** Largest payload, the protocol's limit for one uncompressed packet. */
   public static final int MAX_PAYLOAD = 8 * 1024 * 1024;

   public enum Kind { PACKET, REGISTRY, BOOTSTRAP_END }

   public enum Phase { LOGIN, CONFIGURATION, PLAY }

   private PhasedNrp() {}

   public static final class Header {
      public final int protocol;
      public final long startEpochMillis;
      public final Map<String, String> properties;

      public Header(int protocol, long startEpochMillis, Map<String, String> properties) {
         this.protocol = protocol;
         this.startEpochMillis = startEpochMillis;
         this.properties = properties;
      }

      /** A recording that names no release passes on its protocol alone. */
      public void requireGame(int protocol, String release) throws IOException {
         if (this.protocol != protocol)
            throw new IOException("Unsupported Minecraft protocol " + this.protocol);
         String recorded = this.properties.get(RELEASE);
         if (recorded != null && !recorded.equals(release))
            throw new IOException("Unsupported Minecraft version " + recorded);
      }
   }

   public static final class Record {
      public final Kind kind;
      public final Phase phase;
      public final long elapsedNanos;
      public final byte[] payload;

      Record(Kind kind, Phase phase, long elapsedNanos, byte[] payload) {
         this.kind = kind;
         this.phase = phase;
         this.elapsedNanos = elapsedNanos;
         this.payload = payload;
      }
   }

   /** Reads the header on construction; next then streams the records up to the footer. */
   public static final class Reader {
      public final Header header;
      private final DataInputStream in;
      private long dropped;
      private boolean ended;

      public Reader(DataInputStream in) throws IOException {
         this.in = in;
         try {
            if (in.readInt() != MAGIC)
               throw new IOException("Invalid NRP magic");
            int revision = in.readUnsignedShort();
            if (revision != REVISION)
               throw new IOException("Unsupported NRP revision " + revision);
            int protocol = in.readInt();
            long start = in.readLong();
            int count = in.readInt();
            if (count < 0)
               throw new IOException("Invalid NRP header");
            Map<String, String> properties = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
               String key = in.readUTF();
               properties.put(key, in.readUTF());
            }
            this.header = new Header(protocol, start, properties);
         } catch (EOFException truncated) {
            throw new IOException("Truncated NRP header", truncated);
         }
      }

      /**
       * Returns null once the footer has been read, and again on every later call. Any other end
       * of the data, a bad kind, phase, time or length, or bytes after the footer throw.
       */
      public Record next() throws IOException {
         if (this.ended)
            return null;
         try {
            int code = this.in.readUnsignedByte();
            if (code == 0) {
               long count = this.in.readLong();
               if (count < 0L || this.in.read() != -1)
                  throw new IOException("Invalid NRP footer");
               this.dropped = count;
               this.ended = true;
               return null;
            }
            if (code > Kind.values().length)
               throw new IOException("Invalid NRP record kind " + code);
            int phase = this.in.readUnsignedByte();
            if (phase >= Phase.values().length)
               throw new IOException("Invalid NRP record phase " + phase);
            long time = this.in.readLong();
            if (time < 0L)
               throw new IOException("Negative record timestamp");
            int length = this.in.readInt();
            if (length < 0 || length > MAX_PAYLOAD)
               throw new IOException("Invalid NRP record length " + length);
            byte[] payload = new byte[length];
            this.in.readFully(payload);
            return new Record(Kind.values()[code - 1], Phase.values()[phase], time, payload);
         } catch (EOFException truncated) {
            throw new IOException("Truncated NRP record", truncated);
         }
      }

      /** The footer's count of dropped records; 0 until next has reached the footer. */
      public long dropped() {
         return this.dropped;
      }
   }

   /** Writes the header on construction, then records, then the footer with finish. */
   public static final class Writer {
      private final DataOutputStream out;

      public Writer(DataOutputStream out, Header header) throws IOException {
         this.out = out;
         out.writeInt(MAGIC);
         out.writeShort(REVISION);
         out.writeInt(header.protocol);
         out.writeLong(header.startEpochMillis);
         out.writeInt(header.properties.size());
         for (Map.Entry<String, String> property : header.properties.entrySet()) {
            out.writeUTF(property.getKey());
            out.writeUTF(property.getValue());
         }
      }

      /** The caller keeps payloads within MAX_PAYLOAD and times non-negative and rising. */
      public void write(Kind kind, Phase phase, long elapsedNanos, byte[] payload) throws IOException {
         this.out.writeByte(kind.ordinal() + 1);
         this.out.writeByte(phase.ordinal());
         this.out.writeLong(elapsedNanos);
         this.out.writeInt(payload.length);
         this.out.write(payload);
      }

      public void finish(long dropped) throws IOException {
         this.out.writeByte(0);
         this.out.writeLong(dropped);
         this.out.flush();
      }
   }
}
