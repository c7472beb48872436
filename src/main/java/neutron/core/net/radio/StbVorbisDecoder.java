/*
 * Feeds an Ogg stream to STB's pushdata Vorbis decoder, whose lwjgl classes and methods are looked
 * up reflectively through the given loader. The constructor checks the first page, then refills
 * the direct input buffer until the decoder opens. From the decoder's info it fixes a 16-bit
 * signed little-endian format. Each read decodes until a frame yields samples and interleaves the
 * per-channel floats into PCM bytes, returning null at end of stream. Between calls input stays in
 * read mode, and refill compacts, appends and flips it; close frees only the native decoder.
 */
package neutron.core.net.radio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Decodes Ogg Vorbis through lwjgl-stb's pushdata API, loaded reflectively from the game. */
final class StbVorbisDecoder implements VorbisAudio {
	private final BufferedInputStream stream;
	/**
	 * Holds undecoded bytes; 256 KiB bounds the largest run of header or packet data the decoder
	 * can need at once.
	 */
	private final ByteBuffer input = ByteBuffer.allocateDirect(256 * 1024);
	private final byte[] chunk = new byte[8192];
	/**
	 * One-int direct buffers that the native calls write their results into.
	 */
	private final IntBuffer channels = directInt();
	private final IntBuffer samples = directInt();
	/**
	 * A PointerBuffer that receives the address of the per-channel float arrays.
	 */
	private final Object output;
	private final Method decode;
	private final Method close;
	private final Method pointerGet;
	private final Method pointerView;
	private final Method floats;
	private final long handle;
	private final AudioFormat format;

	StbVorbisDecoder(final ClassLoader loader, final BufferedInputStream stream)
			throws ReflectiveOperationException, IOException, UnsupportedAudioFileException {
		this.stream = stream;
		VorbisDecoder.verifyIdentificationPage(stream);
		final var stb = loader.loadClass("org.lwjgl.stb.STBVorbis");
		final var alloc = loader.loadClass("org.lwjgl.stb.STBVorbisAlloc");
		final var informationType = loader.loadClass("org.lwjgl.stb.STBVorbisInfo");
		final var pointerBufferType = loader.loadClass("org.lwjgl.PointerBuffer");
		final var open = stb.getMethod("stb_vorbis_open_pushdata",
				ByteBuffer.class, IntBuffer.class, IntBuffer.class, alloc);
		decode = stb.getMethod("stb_vorbis_decode_frame_pushdata", long.class, ByteBuffer.class,
				IntBuffer.class, pointerBufferType, IntBuffer.class);
		close = stb.getMethod("stb_vorbis_close", long.class);
		pointerGet = pointerBufferType.getMethod("get", int.class);
		pointerView = pointerBufferType.getMethod("create", long.class, int.class);
		floats = loader.loadClass("org.lwjgl.system.MemoryUtil").getMethod("memFloatBuffer", long.class, int.class);
		output = loader.loadClass("org.lwjgl.BufferUtils").getMethod("createPointerBuffer", int.class).invoke(null, 1);
		final int needMore = stb.getField("VORBIS_need_more_data").getInt(null);
		final var header = directInt();
		final var error = directInt();
		// Empties the buffer while leaving it in read mode, so the first compact in refill starts
		// from zero.
		input.limit(0);
		long openedHandle = 0;
		while (openedHandle == 0) {
			if (!refill()) throw new UnsupportedAudioFileException("Incomplete Vorbis headers");
			openedHandle = (long) open.invoke(null, input, header, error, null);
			// need_more_data only asks for more bytes; any other error means the headers are
			// invalid.
			if (openedHandle == 0 && error.get(0) != needMore) {
				throw new UnsupportedAudioFileException("Invalid Vorbis headers");
			}
		}
		handle = openedHandle;
		boolean ready = false;
		try {
			// header holds how many bytes open consumed, and skipping them puts the first audio
			// packet at the position.
			input.position(header.get(0));
			final var info = informationType.getMethod("create").invoke(null);
			stb.getMethod("stb_vorbis_get_info", long.class, informationType).invoke(null, handle, info);
			final int sampleRate = (int) informationType.getMethod("sample_rate").invoke(info);
			final int channelCount = (int) informationType.getMethod("channels").invoke(info);
			format = new AudioFormat(sampleRate, 16, channelCount, true, false);
			ready = true;
		} finally {
			// Frees the native handle if reading the stream info failed.
			if (!ready) close();
		}
	}

	private static IntBuffer directInt() {
		return ByteBuffer.allocateDirect(Integer.BYTES)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	private boolean refill() throws IOException {
		RadioStream.checkCancelled();
		input.compact();
		// A buffer still full after compacting means the decoder consumed nothing from 256 KiB of
		// input.
		if (!input.hasRemaining()) throw new IOException("Vorbis packet exceeds buffer limit");
		final int read = stream.read(chunk, 0, Math.min(input.remaining(), chunk.length));
		if (read > 0) input.put(chunk, 0, read);
		input.flip();
		// false only at end of stream; a read of zero bytes still counts as progress.
		return read >= 0;
	}

	@Override
	public AudioFormat format() {
		return format;
	}

	@Override
	public byte[] read() throws IOException, ReflectiveOperationException {
		while (true) {
			RadioStream.checkCancelled();
			if (!input.hasRemaining() && !refill()) return null;
			// Returns the number of bytes consumed and fills channels, samples and output; nothing
			// consumed and no samples means more data is needed.
			final int consumed = (int) decode.invoke(null, handle, input, channels, output, samples);
			input.position(input.position() + consumed);
			final int numSamples = samples.get(0);
			if (numSamples > 0) {
				final int channelCount = channels.get(0);
				// The line was opened with the channel count from the headers, so a change would
				// misplace samples.
				if (channelCount != format.getChannels()) {
					throw new IOException("Vorbis channel count changed");
				}
				final long outputAddress = (long) pointerGet.invoke(output, 0);
				// A view of channelCount pointers, one float array per channel, in decoder memory.
				final var channelBuffers = pointerView.invoke(null, outputAddress, channelCount);
				final byte[] pcm = new byte[numSamples * channelCount * 2];
				for (int channel = 0; channel < channelCount; channel++) {
					final long address = (long) pointerGet.invoke(channelBuffers, channel);
					// This local view shadows the samples field and points into decoder memory, so
					// it is copied out before the next decode call.
					final var samples = (FloatBuffer) floats.invoke(null, address, numSamples);
					for (int frame = 0; frame < numSamples; frame++) {
						// Scales and clamps to 16 bits: 0.5 gives 16384, while 1.0 gives 32768,
						// which is clamped to 32767.
						final int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
								Math.round(samples.get(frame) * 32768f)));
						// Interleaves frame by frame; for example, stereo frame 1, channel 0 lands
						// at byte 4.
						final int offset = (frame * channelCount + channel) * 2;
						pcm[offset] = (byte) value;
						pcm[offset + 1] = (byte) (value >> 8);
					}
				}
				return pcm;
			}
			// Nothing consumed and no more input means end of stream; otherwise the loop decodes
			// again.
			if (consumed == 0 && !refill()) return null;
		}
	}

	@Override
	public void close() throws ReflectiveOperationException {
		close.invoke(null, handle);
	}
}
