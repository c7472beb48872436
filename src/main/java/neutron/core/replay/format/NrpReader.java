/*
 * Opens an NRP file without following links, checks its 16-byte header, and scans every record
 * once to fill ReplayMeta with counts, duration, metadata properties and footer status. The scan
 * skips payloads it does not need, and a truncated tail ends it quietly with complete left false.
 * Afterwards reset seeks to the first record, and next reads no more than the scanned record
 * count, returning every payload in full. BufferedCursor tracks the real file offset beneath the
 * buffer, so the scan can compare against the file size and compound records can be re-read after
 * validation.
 */
package neutron.core.replay.format;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Reads NRP recordings from a file channel. Records are scanned once on open to count them and
 * validate the footer; playback then streams them from the start of the record area.
 */
final class NrpReader implements ReplayReader {
   private final FileChannel file;
   private BufferedCursor cursor;
   private final ReplayMeta meta = new ReplayMeta();
   private final byte[] scratch = new byte[8192];
   private DataInputStream input;
   /**
    * Cleared when any record's time is below the largest time seen before it.
    */
   private boolean ordered = true;
   /**
    * Fixed by the scan; recordsRemaining counts down from it during playback, so records added
    * after open are not read.
    */
   private long recordCount;
   private long recordsRemaining;

   NrpReader(Path path) throws IOException {
      this.file = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
      // ready is set only after the header, scan and reset succeed, so any exception, runtime ones
      // included, closes the channel.
      boolean ready = false;
      try {
         this.input = this.bufferedInput();
         if (this.input.readInt() != NrpFormat.MAGIC)
            throw new IOException("Invalid NRP magic");
         this.meta.version = this.input.readUnsignedShort();
         this.meta.protocol = this.input.readUnsignedShort();
         if (this.meta.version != NrpFormat.VERSION_V1 && this.meta.version != NrpFormat.VERSION)
            throw new IOException("Unsupported NRP version " + this.meta.version);
         if (this.meta.protocol != NrpFormat.PROTOCOL)
            throw new IOException("Unsupported Minecraft protocol " + this.meta.protocol);
         this.meta.startEpochMillis = this.input.readLong();
         this.scan();
         // The scan leaves the stream past the last record, so reset must run before the first
         // next.
         this.reset();
         ready = true;
      } finally {
         if (!ready)
            this.file.close();
      }
   }

   /** Buffered read that always knows its precise position in the file. */
   private final class BufferedCursor extends BufferedInputStream {
      BufferedCursor() {
         super(Channels.newInputStream(NrpReader.this.file));
      }

      long offset() throws IOException {
         // The channel has already advanced past the buffered but unread bytes, count - pos; for
         // example position 8192 with 100 bytes left gives offset 8092.
         return NrpReader.this.file.position() - (this.count - this.pos);
      }
   }

   /** Reposition by discarding the buffer. */
   private void seek(long offset) throws IOException {
      this.file.position(offset);
      // A new buffer is needed because the old one still holds bytes from the previous position.
      this.input = this.bufferedInput();
   }

   private DataInputStream bufferedInput() {
      this.cursor = new BufferedCursor();
      return new DataInputStream(this.cursor);
   }

   private long readTimestamp() throws IOException {
      long time = this.input.readLong();
      if (time < 0L) {
         throw new IOException("Negative record timestamp");
      }
      return time;
   }

   private void scan() throws IOException {
      long end = this.file.size();
      try {
         // The loop stops at the size taken at the start; an EOFException from a partial record
         // also ends the scan without error.
         while (this.cursor.offset() < end) {
            if (Thread.currentThread().isInterrupted()) {
               throw new IOException("Replay scan cancelled");
            }
            int tag = this.readTag();
            if (tag == NrpFormat.TAG_END) {
               long drops = this.input.readLong();
               // A footer reaching past the size taken at the start ends the scan without marking
               // the recording complete.
               if (this.cursor.offset() > end) {
                  return;
               }
               // A valid footer is tag 0 followed by a non-negative 8-byte drop count that ends
               // exactly at the file size.
               if (drops < 0L || this.cursor.offset() != end) {
                  throw new IOException("Invalid NRP footer");
               }
               this.meta.droppedRecords = drops;
               this.meta.complete = true;
               return;
            }
            long time = this.readTimestamp();
            // Only META payloads are captured during the scan; every other payload is skipped.
            byte[] payload = this.readPayload(tag, tag == NrpFormat.TAG_META);
            if (this.cursor.offset() > end) {
               return;
            }
            if (tag == NrpFormat.TAG_META) {
               // META is accepted only as the very first record.
               if (this.recordCount != 0L) {
                  throw new IOException("Expected META at start of recording");
               }
               try {
                  // Parse errors arrive as IllegalStateException and are rethrown as IOException
                  // so the constructor fails like any other bad file.
                  this.meta.properties.putAll(new ReplayRecord(tag, time, payload).meta());
               } catch (IllegalStateException malformed) {
                  throw new IOException("Malformed metadata", malformed);
               }
            }
            // For times 5, 9, 7, ordered is cleared at 7 and the duration ends as 9.
            if (time < this.meta.durationNanos) {
               this.ordered = false;
            }
            this.meta.durationNanos = Math.max(this.meta.durationNanos, time);
            // Counted only once the record fits within the scanned size, so playback stops before
            // a truncated tail.
            this.recordCount++;
            switch (tag) {
               case NrpFormat.TAG_PACKET:
               case NrpFormat.TAG_LOCAL_PACKET:
                  this.meta.packetCount++;
                  break;
               case NrpFormat.TAG_POSE:
                  this.meta.poseCount++;
                  break;
               case NrpFormat.TAG_PLAYER_STATE:
                  this.meta.playerStateCount++;
                  break;
               case NrpFormat.TAG_SNAPSHOT:
                  this.meta.snapshotCount++;
                  break;
               default:
                  break;
            }
         }
      } catch (EOFException e) {
         return;
      }
   }

   /** Reads a record tag that is valid for this file's version. */
   private int readTag() throws IOException {
      int tag = this.input.readUnsignedByte();
      // && binds tighter than ||, so version 1 files alone reject tags above TAG_LOCAL_PACKET.
      if (!NrpFormat.isKnownTag(tag) || this.meta.version == NrpFormat.VERSION_V1 && tag > NrpFormat.TAG_LOCAL_PACKET) {
         throw new IOException("Invalid record tag " + tag + " for NRP v" + this.meta.version);
      }
      return tag;
   }

   private int readSize(int min, int max) throws IOException {
      int size = this.input.readInt();
      if (size < min || size > max) {
         throw new IOException("Invalid NRP field size " + size);
      }
      return size;
   }

   private void skip(int length) throws IOException {
      if (length == 0) {
         return;
      }
      int n;
      // Skips length - 1 bytes, reading through scratch when skipBytes falls short, then reads the
      // last byte so a payload cut off by end of file raises EOFException.
      for (int skipped = this.input.skipBytes(length - 1); skipped < length - 1; skipped += n) {
         n = Math.min(length - 1 - skipped, this.scratch.length);
         this.input.readFully(this.scratch, 0, n);
      }
      this.input.readByte();
   }

   private byte[] readBytes(int length) throws IOException {
      byte[] payload = new byte[length];
      this.input.readFully(payload);
      return payload;
   }

   private byte[] readPayload(int tag, boolean capture) throws IOException {
      switch (tag) {
         case NrpFormat.TAG_META: return this.readMetadata();
         case NrpFormat.TAG_SNAPSHOT:
         case NrpFormat.TAG_PLAYER_STATE: return this.readCompound(tag, capture);
         case NrpFormat.TAG_PACKET:
         case NrpFormat.TAG_POSE:
         case NrpFormat.TAG_LOCAL_PACKET:
         // Pose payloads are a fixed 32 bytes with no size prefix; packet payloads carry a size
         // from 1 to MAX_PACKET_BYTES.
         int size = tag == NrpFormat.TAG_POSE ? NrpFormat.POSE_BYTES
         : this.readSize(1, NrpFormat.MAX_PACKET_BYTES);
         if (capture) {
            return this.readBytes(size);
         }
         this.skip(size);
         return null;
         default: throw new IOException("Unexpected record tag " + tag);
      }
   }

   private byte[] readCompound(int tag, boolean capture) throws IOException {
      // The start offset is kept so a captured compound can be re-read whole once its sizes are
      // validated.
      long start = capture ? this.cursor.offset() : 0L;
      int length;
      if (tag == NrpFormat.TAG_SNAPSHOT) {
         int count = this.readSize(0, NrpFormat.MAX_SNAPSHOT_FRAMES);
         // 36 covers the 4-byte frame count and the 32-byte pose at the end, and each frame adds
         // its 4-byte size plus its bytes; two 10-byte frames give 64.
         length = 36;
         for (int i = 0; i < count; i++) {
            int size = this.readSize(1, NrpFormat.MAX_PACKET_BYTES);
            length += 4 + size;
            if (length > NrpFormat.MAX_SNAPSHOT_BYTES) {
               throw new IOException("Snapshot exceeds byte limit");
            }
            this.skip(size);
         }
         this.skip(NrpFormat.POSE_BYTES);
      } else {
         // A player state is a fixed 37-byte block followed by five size-prefixed blobs, each of
         // which may be empty.
         length = 37;
         this.skip(length);
         for (int i = 0; i < 5; i++) {
            int size = this.readSize(0, NrpFormat.MAX_PACKET_BYTES);
            length += 4 + size;
            this.skip(size);
         }
      }
      if (!capture) {
         return null;
      }
      // Seeking back replaces the buffered stream, so the record is read again from its start,
      // size fields included.
      this.seek(start);
      return this.readBytes(length);
   }

   private byte[] readMetadata() throws IOException {
      // The pairs are copied into the file's layout: a 4-byte count, then a 2-byte length and its
      // bytes for each key and each value.
      int count = this.readSize(0, NrpFormat.MAX_META_PAIRS);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(count);
      for (int i = 0; i < 2 * count; i++) {
         int size = this.input.readUnsignedShort();
         // The cap includes bytes already buffered; 1,048,570 buffered plus a 10-byte entry gives
         // 1,048,582 and is rejected.
         if (bytes.size() + 2 + size > NrpFormat.MAX_META_BYTES) {
            throw new IOException("Metadata exceeds byte limit");
         }
         out.writeShort(size);
         out.write(this.readBytes(size));
      }
      return bytes.toByteArray();
   }

   public ReplayMeta meta() {
      return this.meta;
   }

   @Override
   public boolean timestampsOrdered() {
      return ordered;
   }

   public long durationNanos() {
      return this.meta.durationNanos;
   }

   public ReplayRecord next() throws IOException {
      // Stops at the scanned count even if the file has grown since open.
      if (this.recordsRemaining == 0L) {
         return null;
      }
      try {
         int tag = this.readTag();
         long time = this.readTimestamp();
         ReplayRecord record = new ReplayRecord(tag, time, this.readPayload(tag, true));
         this.recordsRemaining--;
         return record;
      } catch (EOFException truncatedSinceOpen) {
         this.recordsRemaining = 0L;
         return null;
      }
   }

   public void reset() throws IOException {
      // Records begin right after the 16-byte header.
      this.seek(NrpFormat.HEADER_BYTES);
      this.recordsRemaining = this.recordCount;
   }

   public void close() throws IOException {
      this.file.close();
   }
}
