/*
 * Builds the head of a minimal HTTP/1.1 request and parses the response from a raw stream. request
 * checks the caller's headers and writes GET or POST with Host and Connection: close; the caller
 * writes the body separately. read skips informational responses and reads header lines through
 * line, all under one shared byte budget. It then picks a body framing: none, chunked,
 * Content-Length, or reading until the stream ends. The chunk and fixed readers both use size to
 * parse lengths against the caller's cap.
 */
package neutron.core.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class HttpMessage {
	private static final int MAX_LINE = 8192;
	private static final int MAX_HEAD = 65536;
	static final int MAX_BODY = 65536;

	private HttpMessage() {
	}

	static String request(URI uri, Map<String, String> headers, byte[] body) throws IOException {
		// Re-parsing the ASCII form percent-encodes any non-ASCII characters, so the raw path,
		// query and authority below stay within the ISO-8859-1 bytes the head is written in.
		URI request = URI.create(uri.toASCIIString());
		String path = request.getRawPath();
		if (path.isEmpty())
			path = "/";
		// A null body selects GET, and any non-null body selects POST with a Content-Length, even
		// when it is empty; a zero-byte body gives Content-Length: 0.
		StringBuilder builder = new StringBuilder(body == null ? "GET " : "POST ").append(path);
		if (request.getRawQuery() != null)
			builder.append('?').append(request.getRawQuery());
		builder.append(" HTTP/1.1\r\nHost: ").append(request.getRawAuthority())
				.append("\r\nConnection: close\r\n");
		if (body != null)
			builder.append("Content-Length: ").append(body.length).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			String name = header.getKey();
			String value = header.getValue();
			// Names must be HTTP tokens. Headers this method writes itself, and Transfer-Encoding,
			// which would change the framing, are refused so callers cannot override them.
			if (name == null || !name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+") || value == null
					|| name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection")
					|| name.equalsIgnoreCase("Content-Length")
					|| name.equalsIgnoreCase("Transfer-Encoding"))
				throw new IOException("Invalid or reserved HTTP request header");
			for (int i = 0; i < value.length(); i++) {
				char character = value.charAt(i);
				// Tab is the only control character allowed, and DEL and anything above 0xFF are
				// refused. CR and LF therefore cannot split the header, and every char fits one
				// ISO-8859-1 byte.
				if (character < 0x20 && character != 0x09 || character == 0x7f || character > 0xff)
					throw new IOException("Invalid HTTP request header value");
			}
			builder.append(name).append(": ").append(value).append("\r\n");
		}
		// The blank line ends the head; the body is not part of the returned string.
		return builder.append("\r\n").toString();
	}

	static HttpTransport.Response read(InputStream source) throws IOException {
		return read(source, true, MAX_BODY);
	}

	static HttpTransport.Response read(InputStream source, boolean errorBody, int maxBody)
			throws IOException {
		BufferedInputStream input = new BufferedInputStream(source);
		// One budget covers the status line and every header line of all responses read, including
		// skipped informational ones, each counted with its CRLF.
		int remaining = MAX_HEAD;
		while (true) {
			String line = line(input);
			if (!line.matches("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?"))
				throw new IOException("Invalid HTTP status");
			// The pattern guarantees the three status digits sit at offsets 9 to 11; for example,
			// "HTTP/1.1 204 No Content" gives 204.
			int statusCode = Integer.parseInt(line.substring(9, 12));
			if (statusCode == 101)
				throw new IOException("Unsupported HTTP upgrade");
			remaining -= line.length() + 2;
			String length = null;
			String transferEncoding = null;
			String retryAfter = null;
			while (true) {
				line = line(input);
				remaining -= line.length() + 2;
				if (remaining < 0)
					throw new IOException("HTTP headers too large");
				if (line.isEmpty())
					break;
				int separator = line.indexOf(':');
				if (separator <= 0)
					throw new IOException("Invalid HTTP header");
				String name = line.substring(0, separator);
				String value = line.substring(separator + 1).trim();
				// Only the first Retry-After is kept; later ones are ignored.
				if (name.equalsIgnoreCase("Retry-After") && retryAfter == null)
					retryAfter = value;
				if (name.equalsIgnoreCase("Transfer-Encoding")) {
					if (transferEncoding != null)
						throw new IOException("Duplicate Transfer-Encoding");
					transferEncoding = value;
				}
				if (name.equalsIgnoreCase("Content-Length")) {
					// Repeated identical Content-Length values are accepted, while differing ones
					// fail.
					if (length != null && !length.equals(value))
						throw new IOException("Conflicting Content-Length");
					length = value;
				}
			}
			// Informational responses are followed by the final response.
			if (statusCode < 200)
				continue;
			// Bodies are chosen in this order. 204, 304, and any non-200 status when errorBody is
			// false read nothing. Transfer-Encoding must be exactly chunked, with no
			// Content-Length. Otherwise Content-Length is read exactly, and with neither header
			// the body runs to the end of the stream.
			byte[] body = statusCode == 204 || statusCode == 304
					|| !errorBody && statusCode != 200
							? new byte[0]
							: transferEncoding != null
									? transferEncoding.equalsIgnoreCase("chunked") && length == null
											? chunks(input, maxBody)
											: invalid("Unsupported HTTP response framing")
									: length != null ? fixed(input, length, maxBody) : rest(input, maxBody);
			return new HttpTransport.Response(statusCode, retryAfter, body);
		}
	}

	private static byte[] chunks(InputStream input, int maxBody) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			String line = line(input);
			int extension = line.indexOf(';');
			// Chunk extensions after ';' are ignored, and size caps the hex length at maxBody.
			int length = size(extension < 0 ? line : line.substring(0, extension), 16, maxBody);
			// A zero-size chunk ends the body. Trailer lines are then read and discarded until the
			// blank line, under a byte limit equal to the header budget.
			if (length == 0) {
				int trailers = 0;
				while (!(line = line(input)).isEmpty()) {
					trailers += line.length() + 2;
					if (trailers > MAX_HEAD)
						throw new IOException("HTTP trailers too large");
				}
				return body.toByteArray();
			}
			// Checks the running total, not just this chunk; with maxBody 65536 and 60000 bytes
			// already read, a chunk of 6000 is rejected.
			if (length > maxBody - body.size())
				throw new IOException("HTTP body too large");
			while (length > 0) {
				int read = input.read(buffer, 0, Math.min(length, buffer.length));
				if (read < 0)
					throw new EOFException();
				body.write(buffer, 0, read);
				length -= read;
			}
			// Each chunk's data must be followed by CRLF before the next size line.
			if (input.read() != '\r' || input.read() != '\n')
				throw new IOException("Invalid HTTP chunk terminator");
		}
	}

	private static byte[] fixed(InputStream input, String field, int maxBody) throws IOException {
		byte[] body = new byte[size(field, 10, maxBody)];
		// readFully blocks until every byte arrives and throws EOFException if the stream ends
		// first.
		new DataInputStream(input).readFully(body);
		return body;
	}

	private static byte[] rest(InputStream input, int maxBody) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each read asks for at most one byte beyond the cap. An oversized body is therefore
		// detected once maxBody + 1 bytes are read, without buffering the rest.
		for (int read; (read = input.read(buffer, 0, Math.min(buffer.length,
				maxBody + 1 - body.size()))) >= 0;) {
			if (body.size() + read > maxBody)
				throw new IOException("HTTP body too large");
			body.write(buffer, 0, read);
		}
		return body.toByteArray();
	}

	/**
	 * Parses digits in the given radix, checking for overflow before each multiply and against the
	 * cap after each digit. Signs, spaces and an empty field are rejected; for example, "1a" in
	 * radix 16 gives 26.
	 */
	private static int size(String field, int radix, int maxBody) throws IOException {
		if (field.isEmpty())
			throw new IOException("Missing HTTP body length");
		int value = 0;
		for (int i = 0; i < field.length(); i++) {
			int digit = Character.digit(field.charAt(i), radix);
			if (digit < 0)
				throw new IOException("Invalid HTTP body length");
			if (value > (Integer.MAX_VALUE - digit) / radix)
				throw new IOException("HTTP body too large");
			value = value * radix + digit;
			if (value > maxBody)
				throw new IOException("HTTP body too large");
		}
		return value;
	}

	/**
	 * Declared to return byte[] only so it can sit inside the conditional expression that chooses
	 * the body.
	 */
	private static byte[] invalid(String message) throws IOException {
		throw new IOException(message);
	}

	/**
	 * Reads one CRLF-terminated line as ISO-8859-1 without the terminator. A CR not followed by LF
	 * fails, a bare LF stays in the line, and lines longer than MAX_LINE bytes fail.
	 */
	private static String line(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (line.size() <= MAX_LINE) {
			int value = input.read();
			if (value < 0)
				throw new EOFException("Incomplete HTTP line");
			if (value == '\r') {
				if (input.read() != '\n')
					throw new IOException("Invalid HTTP line ending");
				return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
			}
			line.write(value);
		}
		throw new IOException("HTTP line too long");
	}
}
