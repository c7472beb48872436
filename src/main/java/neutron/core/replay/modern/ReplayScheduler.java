/*
 * Interleaves packet delivery and fixed 50 ms entity ticks in timestamp order up to a target time,
 * doing at most a given number of steps per call. Cursor snapshots let a caller save and restore
 * the scheduler's position.
 */
package neutron.core.replay.modern;

final class ReplayScheduler {
   static final long TICK_NANOS = 50_000_000L;

   /**
    * The first tick falls at 50 ms, not 0.
    */
   private long nextTick = TICK_NANOS;
   private boolean ticksExhausted;
   /**
    * -1 lets the first packet carry timestamp 0.
    */
   private long lastPacket = -1L;

   static final class Cursor {
      private final long nextTick;
      private final long lastPacket;
      private final boolean ticksExhausted;

      private Cursor(long nextTick, boolean ticksExhausted, long lastPacket) {
         this.nextTick = nextTick;
         this.ticksExhausted = ticksExhausted;
         this.lastPacket = lastPacket;
      }
   }

   Cursor cursor() {
      return new Cursor(nextTick, ticksExhausted, lastPacket);
   }

   void restore(Cursor cursor) {
      if (cursor == null) throw new IllegalArgumentException("Missing scheduler cursor");
      nextTick = cursor.nextTick;
      ticksExhausted = cursor.ticksExhausted;
      lastPacket = cursor.lastPacket;
   }

   interface Source {
      Long nextPacketTime() throws Exception;
      void deliverPacket() throws Exception;
      void tickEntities() throws Exception;
      default long limitTarget(long target) { return target; }
   }

   /**
    * Returns true once nothing is due at or before the limit, and false when the budget runs out
    * with work still due. Packets win ties with ticks. For target 120 ms with packets at 30 and
    * 50, the order is packet 30, packet 50, tick 50, tick 100; with a budget of 3 it returns false
    * before tick 100.
    */
   boolean advance(long target, int budget, Source source) throws Exception {
      if (target < 0 || budget <= 0) throw new IllegalArgumentException();
      int count = 0;
      while (true) {
         Long packet = source.nextPacketTime();
         // Equal timestamps are allowed; only a decrease or a negative value is rejected.
         if (packet != null && (packet < 0 || packet < lastPacket)) {
            throw new IllegalStateException("Replay packet timestamps are not ordered");
         }
         // The limit is asked for on every step, so the source can lower it while advancing.
         long limit = source.limitTarget(target);
         boolean packetDue = packet != null && packet <= limit;
         boolean tickDue = !ticksExhausted && nextTick <= limit;
         if (!packetDue && !tickDue) return true;
         if (count == budget) return false;
         if (packetDue && (!tickDue || packet <= nextTick)) {
            source.deliverPacket();
            lastPacket = packet;
         } else {
            source.tickEntities();
            // Stops ticking instead of overflowing nextTick.
            if (nextTick > Long.MAX_VALUE - TICK_NANOS) ticksExhausted = true;
            else nextTick += TICK_NANOS;
         }
         count++;
      }
   }
}
