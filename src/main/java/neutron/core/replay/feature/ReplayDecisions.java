/*
 * Holds stateless replay-control rules: playback speed stepping, default marker creation, the
 * editor timeline length and the end-of-playback test.
 */
package neutron.core.replay.feature;

import neutron.core.replay.edit.Marker;
import neutron.core.replay.edit.ReplayEdit;

/** Pure replay-control decisions. */
public final class ReplayDecisions {
   private ReplayDecisions() {}

   public static double keySpeed(double current, boolean faster) {
      // Doubling or halving is clamped to 0.1..5.0; for example 4.0 stepped faster gives 5.0, and
      // 0.15 stepped slower gives 0.1.
      return faster ? Math.min(5.0, current * 2.0) : Math.max(0.1, current / 2.0);
   }

   public static Marker marker(long atMillis, int existingCount) {
      return new Marker(atMillis, "Marker " + (existingCount + 1), 0xFFFFC66D);
   }

   public static long editorDuration(long recordedDuration, ReplayEdit edit) {
      // The editor timeline extends past the recording when either edit track's last time is
      // later.
      return Math.max(recordedDuration, Math.max(edit.timeTrack().lastTime(),
            edit.cameraPath().lastTime()));
   }

   public static boolean atEnd(long position, long duration) {
      return position >= duration;
   }
}
