/*
 * Reads a model file of at most 1 MiB as strict UTF-8 and parses a small OBJ subset into a
 * CosmeticMesh. Only v, vt and f lines add data; a few other directives are skipped and anything
 * else is an error. Each face sends a computed normal, flipped-v texture coordinates and its
 * positions to a MeshBuilder, and finish attaches the texture and attachment. Every error is
 * reported as an IOException, and parse errors carry the line number.
 */
package neutron.core.portable.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Bounded reader for the subset of OBJ used by local cosmetics. */
public final class LocalObj {
	private static final int MAX_BYTES = 1 << 20;

	private static final int MAX_ENTRIES = 16_384;

	private static final int MAX_FACES = 8_192;

	private LocalObj() {
	}

	public static CosmeticMesh load(Path source, Attachment slot, CosmeticTexture texture) throws IOException {
		if (source == null || slot == null || texture == null) {
			throw new IOException("Missing model path or attachment");
		}
		if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Expected a regular model file");
		}
		byte[] bytes;
		try (SeekableByteChannel channel = Files.newByteChannel(source,
				StandardOpenOption.READ,
				LinkOption.NOFOLLOW_LINKS)) {

			long size = channel.size();
			// An empty file is rejected here, so later steps always have bytes.
			if (size <= 0 || size > MAX_BYTES) {
				throw new IOException("Model must be between 1 byte and 1 MiB");
			}
			ByteBuffer data = ByteBuffer.allocate((int) size);
			while (data.hasRemaining()) {
				if (channel.read(data) < 0) {
					throw new IOException("Truncated model");
				}
			}
			bytes = data.array();
		}
		String text;
		try {
			// REPORT makes invalid byte sequences throw instead of being replaced.
			text = StandardCharsets.UTF_8
					.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
		} catch (CharacterCodingException failure) {
			throw new IOException("Model must be UTF-8", failure);
		}
		return parse(text, slot, texture);
	}

	static CosmeticMesh parse(String obj, Attachment slot, CosmeticTexture texture) throws IOException {
		List<float[]> positions = new ArrayList<>();
		List<float[]> texcoords = new ArrayList<>();
		MeshBuilder builder = new MeshBuilder();
		int faces = 0;
		int line = 0;
		try (BufferedReader reader = new BufferedReader(new StringReader(obj))) {
			for (String raw; (raw = reader.readLine()) != null; ) {
				line++;
				// Everything after '#' is dropped before trimming, so lines holding only a comment
				// are skipped.
				int comment = raw.indexOf('#');
				if (comment >= 0) {
					raw = raw.substring(0, comment);
				}
				raw = raw.trim();
				if (raw.isEmpty()) {
					continue;
				}
				String[] tokens = raw.split("\\s+");
				switch (tokens[0]) {
				case "v":
					positions.add(vector(tokens, 3));
					break;
				case "vt":
					texcoords.add(vector(tokens, 2));
					break;
				case "f":
					// Four or five tokens mean three or four vertices after the "f" keyword.
					if (tokens.length != 4 && tokens.length != 5) {
						throw new IOException("Faces must be triangles or quads");
					}
					if (++faces > MAX_FACES) {
						throw new IOException("Too many faces");
					}
					float[][] points = new float[tokens.length - 1][];
					float[][] uvs = new float[tokens.length - 1][];
					for (int i = 1; i < tokens.length; i++) {
						// The -1 limit keeps trailing empty parts, so "1/2/" gives three parts;
						// "1//3" fails because its texture part is empty.
						String[] refs = tokens[i].split("/", -1);
						if (refs.length < 2 || refs.length > 3 || refs[0].isEmpty() || refs[1].isEmpty()) {
							throw new IOException("Face vertices require position and texture coordinates");
						}
						points[i - 1] = positions.get(index(refs[0], positions.size()));
						uvs[i - 1] = texcoords.get(index(refs[1], texcoords.size()));
					}
					// The normal is the cross product of the first two edges from vertex 0. It is
					// not normalized, and it follows the file's winding order.
					float ux = points[1][0] - points[0][0];
					float uy = points[1][1] - points[0][1];
					float uz = points[1][2] - points[0][2];
					float vx = points[2][0] - points[0][0];
					float vy = points[2][1] - points[0][1];
					float vz = points[2][2] - points[0][2];
					builder.normal(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
					for (int i = 0; i < points.length; i++) {
						// Texture v is flipped, so a file value of 0.25 is emitted as 0.75.
						builder.uv(uvs[i][0], 1 - uvs[i][1]);
						builder.vertex(points[i][0], points[i][1], points[i][2]);
					}
					if (points.length == 3) {
						// Only triangles reach repeatLast; quads have already sent four vertices.
						builder.repeatLast();
					}
					break;
				case "o":
				case "g":
				case "s":
				case "vn":
				case "usemtl":
				case "mtllib":
					break;
				default:
					throw new IOException("Unsupported OBJ directive: " + tokens[0]);
				}
				// The counts are checked after each line, so a file stops at most one entry past
				// the limit.
				if (positions.size() > MAX_ENTRIES || texcoords.size() > MAX_ENTRIES) {
					throw new IOException("Too many model entries");
				}
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException failure) {
			throw new IOException("Invalid OBJ at line " + line, failure);
		} catch (IOException failure) {
			throw new IOException("Invalid OBJ at line " + line + ": " + failure.getMessage(), failure);
		}
		if (faces == 0) {
			throw new IOException("Model has no faces");
		}
		return builder.finish(texture, slot);
	}

	private static float[] vector(String[] tokens, int expected) throws IOException {
		if (tokens.length != expected + 1) {
			throw new IOException("Invalid vector");
		}
		float[] result = new float[expected];
		for (int i = 0; i < expected; i++) {
			result[i] = Float.parseFloat(tokens[i + 1]);
			// Values beyond ±4096 are rejected, and so are NaN and infinity.
			if (!Float.isFinite(result[i]) || Math.abs(result[i]) > 4096.0f) {
				throw new IOException("Coordinate out of range");
			}
		}
		return result;
	}

	private static int index(String reference, int count) throws IOException {
		int parsed = Integer.parseInt(reference);
		// Positive references are 1-based; negative ones count back from the end. With count 5, 1
		// resolves to 0 and -1 resolves to 4, while 0, 6 and -6 are rejected.
		int resolved = parsed > 0 ? parsed - 1 :count + parsed;
		if (parsed == 0 || resolved < 0 || resolved >= count) {
			throw new IOException("Face index out of range");
		}
		return resolved;
	}
}
