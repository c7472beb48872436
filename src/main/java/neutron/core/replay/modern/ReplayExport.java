/*
 * Exports a recording as video frames in a fixed order. The constructor turns the preference map
 * into settings, picks a sink, and starts a frame count on a single daemon worker thread. Later
 * that same thread encodes frames and finishes the sink. The caller keeps invoking prepareFrame or
 * requestFrame to start a framebuffer readback, and poll to collect the pixels and hand them to
 * the worker. Only one frame is in flight at a time: a pending readback or encoding blocks
 * wantsFrame, and frame advances only after its encoding completes. Any failure cancels everything
 * and closes the sink and projection.
 */
package neutron.core.replay.modern;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.FfmpegSink;
import neutron.core.replay.export.Frame;
import neutron.core.replay.export.FrameSink;
import neutron.core.replay.export.PngSequenceSink;
import neutron.spi.port.ReplayFrameCapture;

public final class ReplayExport {
   public static final String EXPORT_KEY = "Export Replay Key";

   /**
    * Nanoseconds per second, used for frame-to-time conversions.
    */
   private static final long SECOND = 1_000_000_000L;
   /**
    * Matches five of the keys that preferences writes; "Export Along Camera Path" is not among
    * them.
    */
   public static boolean isSetting(Object key) {
      return "Export Resolution".equals(key) || "Export FPS".equals(key)
         || "Export Codec".equals(key) || "ffmpeg Command".equals(key)
         || "Export Directory".equals(key);
   }

   /**
    * Each missing entry falls back to a default. Splitting with limit -1 keeps empty parts, so
    * "1920x" gives two parts and then fails in parseInt, while "1x2x3" gives three parts and is
    * rejected.
    */
   static ExportSettings options(Map<String, Object> values) {
      ExportSettings settings = new ExportSettings();
      String[] size = String.valueOf(
         values.getOrDefault("Export Resolution", "1920x1080")).split("x", -1);
      if (size.length != 2) throw new IllegalArgumentException("Invalid export resolution");
      settings.width = Integer.parseInt(size[0]);
      settings.height = Integer.parseInt(size[1]);
      settings.fps = Integer.parseInt(
         String.valueOf(values.getOrDefault("Export FPS", "60")));
      // Only the exact string "PNG Sequence" selects PNG output; any other value, including a
      // missing one, gives H.264.
      settings.codec = "PNG Sequence".equals(values.get("Export Codec"))
         ? ExportSettings.Codec.PNG_SEQUENCE : ExportSettings.Codec.H264_MP4;
      settings.outputDirectory = (String) values.getOrDefault("Export Directory", "");
      settings.ffmpegTemplate = (String) values.getOrDefault(
         "ffmpeg Command", settings.ffmpegTemplate);
      // True unless the stored value is exactly Boolean.FALSE, so a missing entry or the string
      // "false" both enable the camera path.
      settings.useCameraPath = !Boolean.FALSE.equals(
         values.get("Export Along Camera Path"));
      return settings;
   }

   /**
    * Writes the map that options reads back. The frame rate is stored as a string and the camera
    * flag as a Boolean, which is the form options expects.
    */
   static Map<String, Object> preferences(ExportSettings settings) {
      Map<String, Object> values = new LinkedHashMap<>();
      values.put("Export Resolution", settings.width + "x" + settings.height);
      values.put("Export FPS", String.valueOf(settings.fps));
      values.put("Export Codec", settings.codec == ExportSettings.Codec.PNG_SEQUENCE
         ? "PNG Sequence" : "H.264 MP4");
      values.put("ffmpeg Command", settings.ffmpegTemplate);
      values.put("Export Directory", settings.outputDirectory);
      values.put("Export Along Camera Path", settings.useCameraPath);
      return values;
   }

   private final ReplayFrameCapture capture;
   private final ExportSettings settings;
   private final FrameSink sink;
   private final Path output;
   private final ExecutorService worker;
   private final Future<Integer> scan;
   private CompletableFuture<ReplayFrameCapture.Pixels> readback;
   private Future<?> encoding;
   /**
    * Index of the frame currently being captured or encoded; count is the total from the
    * background scan.
    */
   private int frame;
   private int count;
   /**
    * -1 means no frame has been marked presented yet; waitingForRender uses the same convention
    * for prepareFrame's baseline.
    */
   private int presented = -1;
   private int waitingForRender = -1;
   private long priorRender;
   private long frameRequested;
   private int completedRenders;
   private boolean started;
   private boolean finishing;
   private boolean done;
   private boolean closed;
   private boolean prepared;
   private ReplayFrameCapture.Projection projection;
   private long captureStarted;

   public ReplayExport(ReplayFrameCapture capture, Path recording, Map<String, Object> values) throws Exception {
      this.capture = capture;
      settings = options(values);
      // Validation runs before the sink, output path or worker thread exist, so bad settings throw
      // without creating anything to clean up.
      settings.validate();
      sink = FfmpegSink.select(settings);
      output = settings.outputPath(capture.gameDirectory(), recording,
         sink instanceof PngSequenceSink);
      // The thread is a daemon, so a stalled export does not keep the JVM alive.
      worker = Executors.newSingleThreadExecutor(task -> {
         Thread t = new Thread(task, "Neutron-ReplayExport");
         t.setDaemon(true);
         return t;
      });
      // The scan is queued first on the single worker, so all later encode tasks run after it.
      scan = worker.submit(() -> frames(recording, settings.fps));
   }

   /**
    * Computes the ceiling of duration × fps / SECOND without first multiplying the whole duration.
    * For 2.5 s at 60 fps: 2×60 = 120, plus (500,000,000×60 + 999,999,999) / SECOND = 30, giving
    * 150. A 1 ns recording still yields one frame.
    */
   private static int frames(Path path, int fps) throws IOException {
      long duration = ReplayTimeline.duration(path, false);
      if (duration <= 0L) throw new IOException("Recording has no playable duration");
      long frames = duration / SECOND * fps
         + ((duration % SECOND) * fps + SECOND - 1L) / SECOND;
      if (frames > Integer.MAX_VALUE) throw new IOException("Too many frames to export");
      return (int) frames;
   }

   /**
    * The int frame is promoted to long by multiplying with SECOND. Frame 90 at 60 fps gives
    * 1,500,000,000 ns.
    */
   public long timeNanos() { return frame * SECOND / settings.fps; }

   public boolean wantsFrame() {
      return started && !closed && readback == null && encoding == null && frame < count;
   }

   public boolean done() { return done; }

   public Path output() { return output; }

   public String progress() {
      return started ? "Frame " + frame + "/" + count : "Reading recording";
   }

   /**
    * Opens the projection lazily on the first call. For each frame, the first call records the
    * projection's latest render time as a baseline. A later call that sees a new render time reads
    * the frame. Frame 0 additionally needs at least three renders, and either terrain ready or 3 s
    * elapsed. If no new render appears within 30 s, it throws.
    */
   public void prepareFrame() throws Exception {
      if (!prepared) {
         projection = capture.beginReplayProjection(settings.width, settings.height);
         prepared = true;
      }
      if (projection == null || !wantsFrame()) return;
      long rendered = projection.lastRenderNanos();
      // A negative timestamp means nothing has been rendered yet, so there is no baseline to
      // compare against.
      if (rendered < 0L) return;
      if (waitingForRender != frame) {
         waitingForRender = frame;
         priorRender = rendered;
         frameRequested = System.nanoTime();
         completedRenders = 0;
      } else if (rendered != priorRender) {
         priorRender = rendered;
         completedRenders++;
         if (frame == 0 && (completedRenders < 3 || (!projection.terrainReady()
            && System.nanoTime() - frameRequested < 3_000_000_000L))) return;
         readFrame();
      } else if (System.nanoTime() - frameRequested > 30_000_000_000L) {
         throw new IOException("Replay renderer stopped presenting frames");
      }
   }

   /**
    * Without a projection, it reads the framebuffer at once. With one, the first call only marks
    * the frame as presented, and a second call for the same frame reads it. Once prepareFrame has
    * taken a baseline for this frame, this method does nothing.
    */
   public void requestFrame() throws Exception {
      if (!wantsFrame() || !prepared) return;
      if (waitingForRender != frame) {
         if (projection == null || presented == frame) {
            readFrame();
         } else {
            presented = frame;
         }
      }
   }

   private void readFrame() throws Exception {
      // The start time feeds poll's 30 s capture timeout.
      captureStarted = System.nanoTime();
      readback = capture.captureReplayFrame();
   }

   /**
    * Call repeatedly. First it starts the sink once the scan has finished. Then it retires a
    * finished encode, which rethrows worker errors and advances frame. Next it turns a completed
    * readback into an encode task. Once every frame is written, it queues finish; when that task
    * completes, done is set and everything closes.
    */
   public void poll() throws Exception {
      if (closed) return;
      try {
         if (!started) {
            if (!scan.isDone()) return;
            // Rethrows a scan failure wrapped in ExecutionException; the catch below unwraps it.
            count = scan.get();
            sink.begin(settings, output);
            started = true;
         }
         if (encoding != null && encoding.isDone()) {
            encoding.get();
            encoding = null;
            // The finishing flag tells the finish task apart from frame writes, which share the
            // encoding field.
            if (finishing) {
               done = true;
               close();
               return;
            }
            frame++;
         }
         if (readback != null) {
            if (!readback.isDone()) {
               if (System.nanoTime() - captureStarted > 30_000_000_000L) {
                  throw new IOException("Framebuffer capture timed out");
               }
               return;
            }
            ReplayFrameCapture.Pixels pixels = readback.get();
            readback = null;
            // The size check applies only with a projection. Without one, rgba rescales mismatched
            // pixels instead.
            if (projection != null
               && (pixels.width != settings.width || pixels.height != settings.height)) {
               throw new IOException("Replay projection changed during export ("
                  + pixels.width + "x" + pixels.height + ")");
            }
            // The lambda needs a fixed copy, because frame is incremented on this thread.
            int index = frame;
            encoding = worker.submit(() -> {
               sink.writeFrame(index, rgba(pixels, settings.width, settings.height));
               return null;
            });
         } else if (frame == count && encoding == null) {
            finishing = true;
            encoding = worker.submit(sink::finish);
         }
      } catch (Exception exception) {
         // Unwraps worker and scan failures to their cause, but only when the cause is an
         // Exception; Errors stay wrapped. Cleanup failures are attached as suppressed exceptions,
         // so the first failure is the one thrown.
         Exception failed = exception;
         if (failed instanceof ExecutionException
            && failed.getCause() instanceof Exception cause) failed = cause;
         try {
            cancel();
         } catch (RuntimeException | LinkageError cleanup) {
            if (cleanup != failed) {
               failed.addSuppressed(cleanup);
            }
         }
         throw failed;
      }
   }

   /**
    * Rescales with bilinear interpolation when the capture size differs from the target. It then
    * writes rows bottom-to-top, turning each ARGB int into R, G, B, A bytes; for example,
    * 0x80FF2010 becomes FF 20 10 80. The result is vertically flipped relative to the input.
    */
   static Frame rgba(ReplayFrameCapture.Pixels source, int w, int h) {
      int[] pixels = source.argb;
      if (source.width != w || source.height != h) {
         BufferedImage input = new BufferedImage(
            source.width, source.height, BufferedImage.TYPE_INT_ARGB);
         input.setRGB(0, 0, source.width, source.height, pixels, 0, source.width);
         BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = output.createGraphics();
         try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
               RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(input, 0, 0, w, h, null);
         } finally {
            g.dispose();
         }
         // The raster of a freshly created TYPE_INT_ARGB image is a single int array with row
         // stride w, matching the indexing below.
         pixels = ((DataBufferInt) output.getRaster().getDataBuffer()).getData();
      }
      ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
      for (int y = h - 1; y >= 0; y--) {
         for (int x = 0; x < w; x++) {
            int c = pixels[y * w + x];
            rgba.put((byte) (c >>> 16)).put((byte) (c >>> 8))
               .put((byte) c).put((byte) (c >>> 24));
         }
      }
      // Sets the limit to w×h×4 and the position to 0, so the sink reads the whole frame.
      rgba.flip();
      return new Frame(w, h, rgba);
   }

   /**
    * Repeated calls return early once closed. The scan is cancelled with interruption, which the
    * timeline scan checks between records.
    */
   public void cancel() {
      if (closed) return;
      scan.cancel(true);
      if (readback != null) readback.cancel(false);
      if (encoding != null) encoding.cancel(true);
      close();
   }

   /**
    * shutdownNow interrupts any running encode. Try-with-resources closes the projection after
    * sink.stop even if stop throws, and skips the close when the projection is null.
    */
   private void close() {
      closed = true;
      worker.shutdownNow();
      try (ReplayFrameCapture.Projection owned = projection) {
         sink.stop();
      }
   }
}
