/*
 * Turns a configured radio address into an audio byte stream. readUrl and parseUrl yield an http
 * or https URL with a host and no user info. connect opens it, following a bounded number of
 * validated redirects and asking for inline ICY metadata. AudioBody then removes the metadata
 * blocks from the response, so decoders see audio only, and reports each StreamTitle. cleanLabel
 * and metadataInterval sanitise header values, and checkCancelled lets each blocking step stop
 * once the calling thread is interrupted.
 */
package neutron.core.net.radio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Provider-independent HTTP-stream parsing shared by every radio playback path. */
public final class RadioStream {
	static final int IO_TIMEOUT_MS = 2_000;
	private static final int MAX_REDIRECTS = 4;
	public static final int MAX_URL_LENGTH = 8_192;
	/**
	 * Captures the quoted StreamTitle value lazily, up to the first quote followed by a semicolon;
	 * DOTALL lets it span line breaks.
	 */
	private static final Pattern STREAM_TITLE =
			Pattern.compile("(?:^|;)StreamTitle='(.*?)';", Pattern.DOTALL);

	private RadioStream() {
	}

	static String readUrl(final Path urlFile) throws IOException {
		// A null path or one that is not a regular file means no URL is configured.
		if (urlFile == null || !Files.isRegularFile(urlFile)) return "";
		try (final var reader = Files.newBufferedReader(urlFile, StandardCharsets.UTF_8)) {
			final var url = new StringBuilder();
			int character;
			// Only the first line is used: reading stops at CR, LF or end of file.
			while ((character = reader.read()) != -1 && character != '\r' && character != '\n') {
				// Checked before appending, so at most 8192 characters are accepted and a longer
				// first line fails.
				if (url.length() == MAX_URL_LENGTH) throw new IOException("Radio URL is too long");
				url.append((char) character);
			}
			return url.toString().trim();
		} catch (final NoSuchFileException ignored) {
			return "";
		}
	}

	public static boolean validUrl(final String url) {
		// An empty string is accepted because run then takes the URL from the file instead.
		if (url.isEmpty()) return true;
		try {
			parseUrl(url);
			return true;
		} catch (final IOException ignored) {
			return false;
		}
	}

	static URL parseUrl(final String url) throws IOException {
		try {
			return httpUrl(new URI(url));
		} catch (final URISyntaxException e) {
			throw new IOException("Invalid radio URL", e);
		}
	}

	private static URL httpUrl(final URI uri) throws IOException {
		final var scheme = uri.getScheme();
		// Also applied to every redirect target, so a redirect cannot leave HTTP(S) or add
		// credentials.
		if (uri.getHost() == null || uri.getUserInfo() != null
				|| (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
			throw new IOException("Radio URL must be HTTP(S) and have no user info");
		}
		return uri.toURL();
	}

	static HttpURLConnection connect(final URL initial) throws IOException {
		var source = initial;
		// The loop runs MAX_REDIRECTS + 1 times: the first request plus up to four redirects.
		for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
			checkCancelled();
			final var connection = (HttpURLConnection) source.openConnection();
			boolean connected = false;
			try {
				connection.setConnectTimeout(IO_TIMEOUT_MS);
				connection.setReadTimeout(IO_TIMEOUT_MS);
				connection.setUseCaches(false);
				// Redirects are followed by hand, so that httpUrl validates each hop.
				connection.setInstanceFollowRedirects(false);
				// No keep-alive; ask for inline ICY metadata.
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Icy-MetaData", "1");
				final int response = connection.getResponseCode();
				checkCancelled();
				// Only 200 counts as audio; any other status without a usable redirect fails.
				if (response == HttpURLConnection.HTTP_OK) {
					connected = true;
					return connection;
				}
				final var location = connection.getHeaderField("Location");
				if (location == null || (response != 301 && response != 302
						&& response != 303 && response != 307 && response != 308)) {
					throw new IOException("Radio server did not return audio");
				}
				try {
					source = httpUrl(source.toURI().resolve(new URI(location)));
				} catch (final URISyntaxException e) {
					throw new IOException("Invalid redirect from radio server", e);
				}
			} finally {
				// Every connection except the one returned is disconnected, including those that
				// threw.
				if (!connected) connection.disconnect();
			}
		}
		throw new IOException("Too many radio redirects");
	}

	/** Throws once the current thread has been interrupted. */
	static void checkCancelled() throws InterruptedIOException {
		// Uses isInterrupted, so the flag stays set for later checks and for Thread.sleep.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("Radio stopped");
		}
	}

	static int metadataInterval(final String header) {
		try {
			// A missing header reaches parseInt as null, which throws NumberFormatException and
			// gives 0; negative values also become 0, and 0 means no metadata framing.
			return Math.max(0, Integer.parseInt(header));
		} catch (final NumberFormatException ignored) {
			return 0;
		}
	}

	static String cleanLabel(final String value) {
		if (value == null) return "";
		// Control, format and unassigned characters are replaced with spaces before trimming.
		final var clean = value.replaceAll("\\p{C}", " ").trim();
		final int codePoints = clean.codePointCount(0, clean.length());
		// Truncates to 160 code points rather than chars, so a surrogate pair is never split.
		return codePoints <= 160 ? clean : clean.substring(0, clean.offsetByCodePoints(0, 160));
	}

	/** Exposes only ICY audio to decoders and extracts its StreamTitle from metadata blocks. */
	static final class AudioBody extends InputStream {
		private final InputStream input;
		private final int interval;
		private final Consumer<String> onTitle;
		/**
		 * Counts the audio bytes left before the next metadata length byte, starting from a full
		 * interval.
		 */
		private int remainingAudio;
		private final byte[] single = new byte[1];

		AudioBody(final InputStream input, final int interval, final Consumer<String> onTitle) {
			this.input = input;
			this.interval = interval;
			this.onTitle = onTitle;
			this.remainingAudio = interval;
		}

		@Override
		public int read() throws IOException {
			return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
		}

		@Override
		public int read(final byte[] bytes, final int offset, final int length) throws IOException {
			checkCancelled();
			if (length == 0) return 0;
			if (interval == 0) return input.read(bytes, offset, length);
			if (remainingAudio == 0) {
				// The length byte counts 16-byte units: 2 means 32 metadata bytes follow, and 0
				// means none.
				final var blocks = input.read();
				if (blocks < 0) return -1;
				if (blocks != 0) {
					final var metadata = new byte[blocks * 16];
					for (int read = 0; read < metadata.length;) {
						checkCancelled();
						final int count = input.read(metadata, read, metadata.length - read);
						// A stream that ends inside a metadata block is reported as end of stream.
						if (count < 0) return -1;
						read += count;
					}
					final var match = STREAM_TITLE.matcher(decodeMetadata(metadata));
					// Only blocks that contain StreamTitle change the title; all other metadata is
					// discarded.
					if (match.find()) onTitle.accept(cleanLabel(match.group(1)));
				}
				remainingAudio = interval;
			}
			// Each read is capped at the audio left in this interval, so metadata bytes never
			// reach the caller; a short read only lowers the count.
			final int read = input.read(bytes, offset, Math.min(length, remainingAudio));
			if (read > 0) remainingAudio -= read;
			return read;
		}

		private static String decodeMetadata(final byte[] metadata) {
			try {
				return StandardCharsets.UTF_8.newDecoder()
						.decode(ByteBuffer.wrap(metadata)).toString();
			} catch (final CharacterCodingException ignored) {
				return new String(metadata, StandardCharsets.ISO_8859_1);
			}
		}
	}
}
