/*
 * Contract for Vorbis decoders: a fixed format, interleaved 16-bit PCM chunks until null, then
 * close.
 */
package neutron.core.net.radio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

interface VorbisAudio extends AutoCloseable {
	AudioFormat format();

	byte[] read() throws ReflectiveOperationException, IOException;

	@Override
	void close() throws ReflectiveOperationException;
}
