/*
 * Decodes an Ogg/Vorbis stream into PCM byte chunks by driving a codec class, found through the
 * given class loader, entirely by reflection. The constructor first checks the opening Ogg page
 * itself. It then hands the stream to the codec through a private URL whose connection returns a
 * wrapping CodecInput. CodecInput records I/O errors instead of throwing them into the codec, so
 * every call into the codec is followed by checkFailure to rethrow them. Callers pull chunks with
 * read until it returns null, and must call close to release the codec.
 */
package neutron.core.net.radio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Reflective wrapper for the JOrbis Ogg/Vorbis codec loaded by the game class loader. */
final class VorbisDecoder implements VorbisAudio {
    /**
     * An Ogg page header is 27 fixed bytes, then one segment-table byte for a single segment, then
     * the 30-byte packet: 27 + 1 + 30 = 58.
     */
    private static final int IDENTIFICATION_PAGE_BYTES = 58;
    /** Packet type 1 followed by "vorbis". */
    private static final byte[] IDENTIFICATION_PACKET = new byte[] {
            1, 118, 111, 114, 98, 105, 115
    };

    private final Object codec;
    private final Method read;
    private final Method cleanup;
    private final Field audioData;
    private final CodecInput input;
    final AudioFormat format;

    VorbisDecoder(ClassLoader gameLoader, BufferedInputStream stream)
            throws ReflectiveOperationException, IOException, UnsupportedAudioFileException {
        verifyIdentificationPage(stream);
        Class<?> type = Class.forName(
                "paulscode.sound.codecs.CodecJOrbis", true, gameLoader);
        Method initialize = type.getMethod("initialize", URL.class);
        Method getFormat = type.getMethod("getAudioFormat");
        read = type.getMethod("read");
        cleanup = type.getMethod("cleanup");
        // The buffer type is taken from read's declared return type, so its public audioData field
        // can be read without naming that class.
        audioData = read.getReturnType().getField("audioData");
        input = new CodecInput(stream);
        codec = type.getConstructor().newInstance();
        // Stays false on any failure below, including reflection errors and the checks, so the
        // finally block releases the codec.
        boolean ready = false;
        try {
            boolean initialized = (Boolean) initialize.invoke(codec, inputUrl(input));
            // Checked before the boolean so that an I/O error during header parsing surfaces as
            // that IOException rather than as an invalid-header error.
            input.checkFailure();
            if (!initialized) {
                throw new UnsupportedAudioFileException("Invalid Ogg/Vorbis headers");
            }
            format = (AudioFormat) getFormat.invoke(codec);
            ready = true;
        } finally {
            if (!ready) {
                close();
            }
        }
    }

    @Override
    public AudioFormat format() {
        return format;
    }

    /**
     * Checks that the first Ogg page holds a single 30-byte Vorbis identification
     * packet, then rewinds the stream.
     */
    static void verifyIdentificationPage(BufferedInputStream stream)
            throws IOException, UnsupportedAudioFileException {
        // The mark limit equals the number of bytes read, so reset below is valid. Reset runs in
        // finally, restoring the stream even when a check throws.
        stream.mark(IDENTIFICATION_PAGE_BYTES);
        try {
            byte[] header = new byte[IDENTIFICATION_PAGE_BYTES];
            // Loops because a single read may return fewer bytes than asked.
            for (int offset = 0; offset < header.length; ) {
                int count = stream.read(header, offset, header.length - offset);
                if (count < 0) {
                    throw new UnsupportedAudioFileException("Truncated Vorbis identification page");
                }
                offset += count;
            }
            // Byte 26 is the page's segment count and byte 27 the first lacing value, so the page
            // must carry exactly one 30-byte segment.
            if (header[26] != 1 || header[27] != 30) {
                throw new UnsupportedAudioFileException("Invalid Vorbis identification page");
            }
            // The packet starts at offset 28, right after the one-byte segment table.
            for (int i = 0; i < IDENTIFICATION_PACKET.length; i++) {
                if (header[28 + i] != IDENTIFICATION_PACKET[i]) {
                    throw new UnsupportedAudioFileException("Ogg stream is not Vorbis");
                }
            }
        } finally {
            stream.reset();
        }
    }

    @Override
    public byte[] read() throws ReflectiveOperationException, IOException {
        Object buffer = read.invoke(codec);
        input.checkFailure();
        // A null buffer from the codec marks the end of the stream and is passed on as null.
        return buffer == null ? null : (byte[]) audioData.get(buffer);
    }

    @Override
    public void close() throws ReflectiveOperationException {
        cleanup.invoke(codec);
    }

    /**
     * The handler is passed explicitly, so the unregistered scheme needs no protocol lookup.
     * Connect does nothing, and getInputStream always returns the same stream, so the codec reads
     * the data already verified and rewound.
     */
    private static URL inputUrl(InputStream input) throws IOException {
        return new URL(null, "radio:stream", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override public void connect() { }
                    @Override public InputStream getInputStream() { return input; }
                };
            }
        });
    }

    /**
     * Limits the codec's first read to the identification page and turns read
     * failures into end of stream, kept for {@link #checkFailure()}.
     */
    private static final class CodecInput extends InputStream {
        private final InputStream source;
        private boolean firstRead = true;
        private IOException failure;

        CodecInput(InputStream source) {
            this.source = source;
        }

        /**
         * Single-byte reads pass straight through, without the first-read or failure handling.
         */
        @Override public int read() throws IOException {
            return source.read();
        }

        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            // The first read is filled to min(length, 58) bytes, looping over short reads, so the
            // codec sees the whole identification page at once. At end of stream it returns what
            // it has, and an IOException here propagates instead of being recorded.
            if (firstRead) {
                firstRead = false;
                int minimum = Math.min(length, IDENTIFICATION_PAGE_BYTES);
                for (int total = 0; total < minimum; ) {
                    int count = source.read(bytes, offset + total, minimum - total);
                    if (count < 0) {
                        return total;
                    }
                    total += count;
                }
                return minimum;
            }
            try {
                // End of stream (-1) is also reported as 0, the same value returned after a
                // failure.
                return Math.max(0, source.read(bytes, offset, length));
            } catch (IOException thrown) {
                failure = thrown;
                // Report end of stream to the codec; checkFailure rethrows afterwards.
                return 0;
            }
        }

        void checkFailure() throws IOException {
            if (failure != null) {
                throw failure;
            }
        }
    }
}
