/*
 * Stand-in, not a real sound device: these machines have none, so the stand-in game offers Java
 * Sound one mixer (registered in META-INF/services) whose source lines play 16-bit little-endian
 * PCM into WAV files, <game directory>/sound/line-N.wav, taking it at the format's rate as a
 * device plays it (available() grows as time passes). A line prints one "[Sound]" line when it
 * opens and one, with the bytes played and the loudest sample, when it closes.
 */
package standin.game;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import net.minecraft.client.Minecraft;

/**
 * Offers Java Sound one always-available mixer whose source lines take 16-bit PCM, append it to a
 * WAV file and count it as played by elapsed time at the format's rate rather than by any
 * hardware. Unlike a real device, its lines accept data without ever waiting for room and never
 * send line events.
 */
public final class SoundOutput extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound output", "standin",
            "Plays PCM into WAV files", "1") { };
    /** Signed 16-bit little-endian PCM at any rate and channel count. */
    private static final DataLine.Info LINES = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    private static final Device DEVICE = new Device();
    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this provider's mixer");
        return DEVICE;
    }

    /** The one mixer: any number of source lines, no target lines, no controls. */
    private static final class Device implements Mixer {
        private final List<Output> open = new CopyOnWriteArrayList<>();

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINES}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINES); }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return open.toArray(new Line[0]); }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing do nothing here and isOpen is always true, unlike real Java Sound
         * mixers, whose open state follows open and close.
         */
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line " + info);
            return new Output(this, ((DataLine.Info) info).getFormats()[0]);
        }
    }

    /** A source line that writes what it plays to a WAV file. */
    private static final class Output implements SourceDataLine {
        private final Device device;
        private final int number = COUNT.incrementAndGet();
        private AudioFormat format;
        private int bufferSize;
        private RandomAccessFile file;
        private boolean running;
        /** Bytes written and bytes the device has played of them; when playing last advanced. */
        private long written, played, since;
        private int peak;

        Output(Device device, AudioFormat format) {
            this.device = device;
            this.format = format;
        }

        @Override
        public synchronized void open(AudioFormat as, int size) throws LineUnavailableException {
            if (file != null) return;
            File out = new File(Minecraft.getInstance().gameDirectory, "sound/line-" + number + ".wav");
            try {
                out.getParentFile().mkdirs();
                file = new RandomAccessFile(out, "rw");
                file.setLength(0);
                file.write(new byte[44]);
            } catch (IOException failure) {
                throw (LineUnavailableException) new LineUnavailableException(failure.toString()).initCause(failure);
            }
            format = as;
            bufferSize = size - size % as.getFrameSize();
            device.open.add(this);
            System.out.println("[Sound] line " + number + " open " + as + " -> " + out);
        }

        @Override public void open(AudioFormat as) throws LineUnavailableException { open(as, (int) as.getSampleRate() / 2 * as.getFrameSize()); }
        @Override public void open() throws LineUnavailableException { open(format); }

        /** Advances what the device has played while it runs, at the format's byte rate. */
        private void play() {
            long now = System.nanoTime();
            if (running) played = Math.min(written, played + (long) ((now - since) / 1e9 * format.getFrameRate()) * format.getFrameSize());
            since = now;
        }

        @Override
        public synchronized int write(byte[] bytes, int offset, int length) {
            if (file == null) throw new IllegalStateException("line not open");
            // A length that is not a whole number of frames loses its trailing partial frame here,
            // whereas Java Sound's SourceDataLine.write throws IllegalArgumentException. Write
            // also never blocks when the buffer is full as a real line does: it writes everything
            // at once, so written can run past played by more than bufferSize.
            length -= length % format.getFrameSize();
            try {
                file.write(bytes, offset, length);
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
            for (int i = offset; i + 1 < offset + length; i += 2) peak = Math.max(peak, Math.abs((short) (bytes[i] & 0xFF | bytes[i + 1] << 8)));
            play();
            written += length;
            return length;
        }

        @Override public synchronized int available() { play(); return (int) Math.max(0, bufferSize - (written - played)); }
        @Override public synchronized void start() { play(); running = true; }
        @Override public synchronized void stop() { play(); running = false; }
        @Override public synchronized void flush() { played = written; }
        @Override public synchronized boolean isRunning() { return running; }
        @Override public synchronized boolean isActive() { play(); return running && played < written; }

        @Override
        public void drain() {
            while (isActive()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public synchronized void close() {
            if (file == null) return;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) written + 36).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) format.getChannels()).putInt((int) format.getSampleRate())
                    .putInt((int) format.getFrameRate() * format.getFrameSize()).putShort((short) format.getFrameSize())
                    .putShort((short) 16).put("data".getBytes()).putInt((int) written);
            try {
                file.seek(0);
                file.write(header.array());
                file.close();
            } catch (IOException failure) {
                System.out.println("[Sound] line " + number + ": " + failure);
            }
            file = null;
            running = false;
            device.open.remove(this);
            System.out.println("[Sound] line " + number + " closed: " + written + " bytes, peak " + peak);
        }

        @Override public synchronized boolean isOpen() { return file != null; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public synchronized int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() { play(); return played / format.getFrameSize(); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are ignored, so this line never sends the OPEN, CLOSE, START or STOP events
         * that Java Sound lines deliver.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
