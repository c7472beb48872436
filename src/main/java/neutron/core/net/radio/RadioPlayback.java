/*
 * Plays one internet radio stream on its own daemon thread. run resolves the URL, taken from the
 * constructor or from the first line of the URL file, and stream connects through RadioStream and
 * strips ICY metadata with AudioBody. It then peeks four bytes to choose a Vorbis decoder or Java
 * Sound PCM, and both paths push 16-bit little-endian PCM through write into a SourceDataLine.
 * Other threads only set volume, poll status and isPlaying, or call cancel and stopAndJoin, so
 * those fields are volatile. station and title are written and read only on the playback thread,
 * through the setTitle callback. Cancelling sets a flag that every loop checks and also interrupts
 * the thread, so checkCancelled and the sleeps stop it too.
 */
package neutron.core.net.radio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Streaming-radio playback thread; stop and join it before replacing it. */
public final class RadioPlayback extends Thread {
	private static final int OGG_MAGIC = 0x4F676753; // OggS, as read big-endian below.
	/**
	 * Bound used by the package-private stopAndJoin that takes no argument.
	 */
	private static final long JOIN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
	public static final long GAME_THREAD_JOIN_NANOS = TimeUnit.MILLISECONDS.toNanos(200);

	private final String streamUrl;
	private final Path urlFile;
	private final ClassLoader gameLoader;
	/**
	 * When true, StbVorbisDecoder is chosen, otherwise VorbisDecoder; only the modern factory sets
	 * it.
	 */
	private final boolean modern;
	/**
	 * Read on every write, so a setVolume from another thread applies to the next region written.
	 */
	private volatile float volume;
	private volatile boolean cancelled;
	private volatile String status = "";
	/**
	 * Written and read only on the playback thread: station once per connection, and title through
	 * the AudioBody callback.
	 */
	private String station;
	private String title = "";
	/**
	 * Set by write after the first region reaches the line and cleared whenever run ends;
	 * isPlaying also hides it once cancelled.
	 */
	private volatile boolean playing;

	public RadioPlayback(final String streamUrl, final Path urlFile,
			final ClassLoader gameLoader, final float volume) {
		this(streamUrl, urlFile, gameLoader, volume, false);
	}

	public static RadioPlayback modern(final String streamUrl, final Path urlFile,
			final ClassLoader gameLoader, final float volume) {
		return new RadioPlayback(streamUrl, urlFile, gameLoader, volume, true);
	}

	private RadioPlayback(final String streamUrl, final Path urlFile,
			final ClassLoader gameLoader, final float volume, final boolean modern) {
		super("Neutron Radio");
		this.modern = modern;
		this.streamUrl = streamUrl;
		this.urlFile = urlFile;
		this.gameLoader = gameLoader;
		this.volume = volume;
		setDaemon(true);
		// The thread's context class loader is also set to the game loader, so lookups on this
		// thread that consult it see the game's classes.
		setContextClassLoader(gameLoader);
	}

	public void setVolume(final float volume) {
		this.volume = volume;
	}

	/**
	 * A user-facing label: an error or connection notice, or once playing the stream title
	 * from ICY metadata, otherwise the station name.
	 */
	public String status() {
		// After cancel the label is always empty, which hides the Stream unavailable text that run
		// sets when an interrupt surfaces as an InterruptedIOException.
		return cancelled ? "" : status;
	}

	/** True while PCM is in flight. */
	public boolean isPlaying() {
		return playing && !cancelled;
	}

	public void cancel() {
		cancelled = true;
		// The interrupt makes RadioStream.checkCancelled throw and cuts short the sleeps in write
		// and finish; the flag ends the loops between blocking calls.
		interrupt();
	}

	boolean stopAndJoin() {
		return stopAndJoin(JOIN_TIMEOUT_NANOS);
	}

	/**
	 * Stops this thread for up to {@code timeoutNanos} and tells the caller whether it
	 * actually finished.
	 */
	public boolean stopAndJoin(final long timeoutNanos) {
		cancel();
		// An absolute deadline keeps the total wait at about 5 s by default, even if the join is
		// interrupted and retried several times.
		final long deadline = System.nanoTime() + timeoutNanos;
		boolean interrupted = false;
		try {
			while (isAlive()) {
				final long remaining = deadline - System.nanoTime();
				// false means the thread is still alive, so the caller cannot assume the line and
				// connection have been released.
				if (remaining <= 0) return false;
				try {
					TimeUnit.NANOSECONDS.timedJoin(this, remaining);
				} catch (final InterruptedException e) {
					// Keep waiting, and restore the caller's interrupt once the bounded join ends.
					interrupted = true;
				}
			}
			return true;
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			// An empty constructor URL falls back to the first line of urlFile, which is read here
			// on the playback thread.
			final var url = streamUrl.isEmpty() ? RadioStream.readUrl(urlFile) : streamUrl;
			// Nothing is configured, or the thread was cancelled before connecting, so it exits
			// with an empty status.
			if (url.isEmpty() || cancelled) return;
			final URL parsedUrl;
			try {
				parsedUrl = RadioStream.parseUrl(url);
			} catch (final IOException ignored) {
				status = "Invalid stream URL";
				return;
			}
			status = "Connecting…";
			stream(parsedUrl);
			// A stream that ends normally clears the label.
			status = "";
		} catch (final UnsupportedAudioFileException | ReflectiveOperationException
				| LinkageError ignored) {
			status = "Unsupported audio format";
		} catch (final LineUnavailableException | SecurityException ignored) {
			status = "Audio unavailable";
		} catch (final IOException | RuntimeException ignored) {
			// Covers network failures, including InterruptedIOException from checkCancelled, and
			// runtime failures such as the short-write IllegalStateException.
			status = "Stream unavailable";
		} catch (final InterruptedException ignored) {
			// Restores the interrupt flag that Thread.sleep cleared before the thread exits.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every exit path, so isPlaying turns false after an error too.
			playing = false;
		}
	}

	private void stream(final URL url)
			throws IOException, ReflectiveOperationException, UnsupportedAudioFileException,
			LineUnavailableException, InterruptedException {
		final var connection = RadioStream.connect(url);
		try (final var in = connection.getInputStream()) {
			RadioStream.checkCancelled();
			// A missing icy-name header gives an empty label, and the host of the final URL after
			// redirects is used instead.
			station = RadioStream.cleanLabel(connection.getHeaderField("icy-name"));
			if (station.isEmpty()) station = connection.getURL().getHost();
			// This is zero when the server sent no usable icy-metaint, and AudioBody then passes
			// bytes through unchanged.
			final var interval = RadioStream.metadataInterval(connection.getHeaderField("icy-metaint"));
			final var body = new RadioStream.AudioBody(in, interval, this::setTitle);
			// The BufferedInputStream supports mark and reset, so the header bytes isOgg peeks at
			// are still delivered to the chosen decoder.
			try (final var peek = new BufferedInputStream(body)) {
				if (isOgg(peek)) {
					try (final VorbisAudio decoder = modern
							? new StbVorbisDecoder(gameLoader, peek)
							: new VorbisDecoder(gameLoader, peek)) {
						playVorbis(decoder);
					}
				} else {
					try (final var audio = openPcm(peek)) {
						playPcm(audio);
					}
				}
			}
		} finally {
			// The connection is disconnected after the streams close, on success and failure
			// alike.
			connection.disconnect();
		}
	}

	private static boolean isOgg(final BufferedInputStream in)
			throws IOException, UnsupportedAudioFileException {
		// mark(4) covers exactly the readInt below, so reset always rewinds to the first audio
		// byte.
		in.mark(4);
		try {
			return new DataInputStream(in).readInt() == OGG_MAGIC;
		} catch (final EOFException ignored) {
			// A body shorter than four bytes cannot be identified and is reported as an
			// unsupported format.
			throw new UnsupportedAudioFileException("Incomplete audio header");
		} finally {
			in.reset();
		}
	}

	/** Opens standard audio and converts it only when its rate or layout requires it. */
	static AudioInputStream openPcm(final InputStream in)
			throws IOException, UnsupportedAudioFileException {
		final var input = AudioSystem.getAudioInputStream(in);
		boolean opened = false;
		try {
			final var source = input.getFormat();
			final int channels = source.getChannels();
			final float sampleRate = source.getSampleRate();
			// Rejects anything outside 1–8 channels or 1 kHz–384 kHz before a line is requested
			// for it.
			if (channels < 1 || channels > 8 || !Float.isFinite(sampleRate) || sampleRate < 1_000
					|| sampleRate > 384_000) {
				throw new UnsupportedAudioFileException("Invalid audio channels or sample rate");
			}
			// The target is always 16-bit signed little-endian, the layout scaleSamples assumes.
			final var target = new AudioFormat(sampleRate, 16, channels, true, false);
			// When the source is already in the target layout, it is returned without a converter.
			if (source.matches(target)) {
				opened = true;
				return input;
			}
			if (!AudioSystem.isConversionSupported(target, source)) {
				throw new UnsupportedAudioFileException("No PCM conversion available");
			}
			final var converted = AudioSystem.getAudioInputStream(target, input);
			opened = true;
			return converted;
		} finally {
			// The source is closed only when neither it nor a converter wrapping it was returned
			// to the caller.
			if (!opened) input.close();
		}
	}

	private void playPcm(final AudioInputStream in)
			throws IOException, LineUnavailableException, InterruptedException {
		final var format = in.getFormat();
		try (final var line = openLine(format)) {
			// The buffer is rounded down to whole frames; for example, a 6-byte frame gives 4096 -
			// 4 = 4092 bytes.
			final var pcm = new byte[4096 - 4096 % format.getFrameSize()];
			while (!cancelled) {
				final int read = in.read(pcm);
				if (read < 0) {
					// At end of stream the line drains before try-with-resources closes it, so the
					// last audio is heard.
					finish(line);
					return;
				}
				write(line, pcm, read);
			}
		}
	}

	private void playVorbis(final VorbisAudio in) throws IOException,
			ReflectiveOperationException, LineUnavailableException, UnsupportedAudioFileException,
			InterruptedException {
		final var format = in.format();
		// Applies the same channel and rate bounds as openPcm to the decoder's reported format.
		if (format == null || format.getChannels() < 1 || format.getChannels() > 8
				|| format.getSampleRate() < 1_000 || format.getSampleRate() > 384_000) {
			throw new UnsupportedAudioFileException("Invalid Vorbis format");
		}
		try (final var line = openLine(format)) {
			while (!cancelled) {
				final var pcm = in.read();
				if (pcm == null) {
					finish(line);
					return;
				}
				write(line, pcm, pcm.length);
			}
		}
	}

	private static SourceDataLine openLine(final AudioFormat format)
			throws IOException, LineUnavailableException {
		RadioStream.checkCancelled();
		final SourceDataLine line;
		try {
			line = AudioSystem.getSourceDataLine(format);
		} catch (final IllegalArgumentException ignored) {
			// getSourceDataLine reports an unsupported format with IllegalArgumentException, which
			// is rethrown as an unavailable line.
			throw new LineUnavailableException();
		}
		boolean opened = false;
		try {
			// The line buffer holds about 100 ms; for example, 44100 Hz stereo 16-bit gives 4410 *
			// 4 = 17640 bytes.
			line.open(format, (int) (format.getSampleRate() / 10) * format.getFrameSize());
			// Checked again after the possibly slow open, so a cancel arriving now never starts
			// the line.
			RadioStream.checkCancelled();
			line.start();
			opened = true;
			return line;
		} finally {
			if (!opened) line.close();
		}
	}

	private void write(final SourceDataLine line, final byte[] pcm, final int length)
			throws InterruptedException {
		final int frameSize = line.getFormat().getFrameSize();
		// A trailing partial frame is dropped; for example, 4099 bytes with 4-byte frames writes
		// 4096.
		final int limit = length - length % frameSize;
		int offset = 0;
		while (!cancelled && offset < limit) {
			// Only as much as the line can take now is written, so line.write does not block past
			// a cancel; a full line gives region 0 and a 10 ms poll.
			final int writable = Math.min(line.available(), limit - offset);
			final int region = writable - writable % frameSize;
			if (region == 0) {
				Thread.sleep(10);
				continue;
			}
			// Volume is applied in place just before each region is written, so a change can take
			// effect partway through a chunk.
			scaleSamples(pcm, offset, region, volume);
			final int written = line.write(pcm, offset, region);
			if (written != region) {
				throw new IllegalStateException("Short write to radio output");
			}
			offset += written;
			// The first successful write marks playback as started and shows the title or station;
			// later title changes are published directly by setTitle.
			if (!playing) {
				publishTitle();
				playing = true;
			}
		}
	}

	private void finish(final SourceDataLine line) throws InterruptedException {
		// Let audio already written to the line drain, for at most one second.
		final long start = System.nanoTime();
		// The line has drained once available() equals its whole buffer size.
		while (!cancelled && line.available() < line.getBufferSize()
				&& System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1)) {
			Thread.sleep(10);
		}
	}

	static void scaleSamples(
			final byte[] pcm, final int offset, final int length, final float volume) {
		// A volume of exactly 1 leaves the bytes untouched.
		if (volume == 1f) return;
		for (int i = offset; i < offset + length; i += 2) {
			// Reads a signed 16-bit little-endian sample; for example, bytes 0x00, 0x40 give
			// 16384, which at volume 0.5 becomes 8192 and is stored as 0x00, 0x20.
			final short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			final int scaled = Math.round(sample * volume);
			pcm[i] = (byte) scaled;
			pcm[i + 1] = (byte) (scaled >> 8);
		}
	}

	private void setTitle(final String newTitle) {
		title = newTitle;
		if (playing) publishTitle();
	}

	private void publishTitle() {
		// A non-empty stream title takes precedence, and an empty title falls back to the station
		// name.
		status = title.isEmpty() ? station : title;
	}
}
