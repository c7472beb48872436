/*
 * Collects the NRP header constants, size caps and record tag values used when reading recordings;
 * the tags run contiguously from TAG_END to TAG_META.
 */
package neutron.core.replay.format;

/** NRP format constants and record tags. */
public final class NrpFormat {
   public static final int MAGIC = 0x4e525000;
   public static final int VERSION_V1 = 1;
   public static final int VERSION = 2;
   public static final int PROTOCOL = 47;
   /**
    * The header is a 4-byte magic, 2-byte version, 2-byte protocol and 8-byte start time, and
    * NrpReader seeks to this offset for the first record.
    */
   public static final int HEADER_BYTES = 16;
   public static final int MAX_PACKET_BYTES = 2 * 1024 * 1024;
   public static final int TAG_END = 0;
   public static final int TAG_PACKET = 1;
   public static final int TAG_POSE = 2;
   /**
    * Version 1 files may use only tags up to this one; NrpReader rejects later tags for them.
    */
   public static final int TAG_LOCAL_PACKET = 3;
   public static final int TAG_SNAPSHOT = 4;
   public static final int TAG_PLAYER_STATE = 5;
   public static final int TAG_META = 6;

   /** Caps that reject malformed recordings. */
   static final int MAX_SNAPSHOT_FRAMES = 65536;
   static final int MAX_SNAPSHOT_BYTES = 128 * 1024 * 1024;
   static final int MAX_META_PAIRS = 256;
   static final int MAX_META_BYTES = 1 << 20;
   /** Size of a pose payload. */
   static final int POSE_BYTES = 32;

   private NrpFormat() {}

   /** Whether a tag exists in the current format; versioned validity is stricter. */
   public static boolean isKnownTag(int tag) {
      // Relies on the tags being contiguous, so a tag added after TAG_META also needs this upper
      // bound changed.
      return tag >= TAG_END && tag <= TAG_META;
   }

   public static String tagName(int tag) {
      switch (tag) {
         case TAG_END: return "END";
         case TAG_PACKET: return "PACKET";
         case TAG_POSE: return "POSE";
         case TAG_LOCAL_PACKET: return "LOCAL_PACKET";
         case TAG_SNAPSHOT: return "SNAPSHOT";
         case TAG_PLAYER_STATE: return "PLAYER_STATE";
         case TAG_META: return "META";
         default: return "UNKNOWN(" + tag + ")";
      }
   }
}
