/*
 * Mutable record filled by the readers: NRP fills it from its header, META record and scan, while
 * MCPR sets the protocol, start time, duration and properties and always marks itself complete.
 */
package neutron.core.replay.format;

import java.util.LinkedHashMap;
import java.util.Map;

/** Recording metadata: header fields, the optional META record and record totals. */
public final class ReplayMeta {
   public int version;
   public int protocol;
   public long startEpochMillis;
   /**
    * Insertion-ordered, so properties keep the order in which they were read.
    */
   public final Map<String, String> properties = new LinkedHashMap<String, String>();
   public long durationNanos;
   public long packetCount;
   public long poseCount;
   public long playerStateCount;
   public long snapshotCount;
   public long droppedRecords;
   public boolean complete;

   public String server() {
      // A missing key reads as an empty string instead of null.
      String server = this.properties.get("server");
      return server == null ? "" : server;
   }

   public String worldName() {
      String name = this.properties.get("world");
      return name == null ? "" : name;
   }
}
