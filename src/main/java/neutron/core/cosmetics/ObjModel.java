/*
 * Parses a subset of Wavefront OBJ text into flat arrays of positions, texture coordinates,
 * normals and triangulated corner indices, under byte, character, line and count limits. The
 * InputStream overload adds a byte budget and UTF-8 decoding, then defers to the Reader overload.
 * That overload collects each line one character at a time, strips # comments and dispatches on
 * the first token. Faces are fan-triangulated as they are read, and the accessors return copies so
 * the model cannot be changed after loading.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class ObjModel {
    private static final int MAX_BYTES = 171364;
    private static final int MAX_LINES = 3992;
    private static final int MAX_LINE_LENGTH = 224;
    private static final int MAX_METADATA_LENGTH = 1024;
    /**
     * Matches a line whose first token is v, vt, vn or f, so the shorter mesh line limit can apply
     * while the line is still being collected.
     */
    private static final Pattern MESH_PREFIX = Pattern.compile(
            "^[ \t\f]*(?:v[tn]?|f)[ \t\f#]");
    private static final int MAX_VERTICES = 552;
    private static final int MAX_UVS = 1204;
    private static final int MAX_NORMALS = 1144;
    private static final int MAX_FACES = 1052;
    private static final int MAX_FACE_CORNERS = 12;
    private static final int MAX_TRIANGLES = 1052;

    /**
     * Three floats per entry. A vt with fewer components is padded with zeros.
     */
    private final float[] positions;
    private final float[] texCoords;
    private final float[] normals;
    /**
     * Three ints per corner (position, texture and normal index, with -1 for an absent part) and
     * three corners per triangle, hence the division by 9 in triangleCount.
     */
    private final int[] corners;

    private ObjModel(List<float[]> positions, List<float[]> texCoords,
                     List<float[]> normals, List<int[]> corners) {
        this.positions = flatten(positions);
        this.texCoords = flatten(texCoords);
        this.normals = flatten(normals);
        this.corners = new int[Math.multiplyExact(corners.size(), 3)];
        for (int i = 0; i < corners.size(); i++) {
            System.arraycopy(corners.get(i), 0, this.corners, i * 3, 3);
        }
    }

    private static float[] flatten(List<float[]> source) {
        float[] flat = new float[Math.multiplyExact(source.size(), 3)];
        for (int i = 0; i < source.size(); i++) {
            System.arraycopy(source.get(i), 0, flat, i * 3, 3);
        }
        return flat;
    }

    public float[] positions() {
        return positions.clone();
    }

    public float[] texCoords() {
        return texCoords.clone();
    }

    public float[] normals() {
        return normals.clone();
    }

    public int[] corners() {
        return corners.clone();
    }

    public int triangleCount() {
        return corners.length / 9;
    }

    public static ObjModel load(InputStream source) throws IOException {
        InputStream bounded = new FilterInputStream(source) {
            private int remaining = MAX_BYTES;

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // Allowing one byte past the budget makes any overrun visible. With 10 bytes
                // remaining, a 512-byte request asks for 11, and receiving all 11 throws.
                int allowed = Math.min(length, remaining + 1);
                int read = super.read(bytes, offset, allowed);
                if (read > remaining) throw new IOException("OBJ byte budget exceeded");
                if (read > 0) remaining -= read;
                return read;
            }

            @Override
            public int read() throws IOException {
                int value = super.read();
                // The end-of-stream value -1 is not charged against the budget.
                if (value >= 0 && --remaining < 0) {
                    throw new IOException("OBJ byte budget exceeded");
                }
                return value;
            }
        };
        return load(new InputStreamReader(bounded, StandardCharsets.UTF_8));
    }

    public static ObjModel load(Reader source) throws IOException {
        BufferedReader reader = new BufferedReader(source, 512);
        List<float[]> positions = new ArrayList<>();
        List<float[]> texCoords = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<int[]> corners = new ArrayList<>();
        int lines = 0;
        int faces = 0;
        int characters = 0;
        int current;
        StringBuilder line = new StringBuilder(MAX_LINE_LENGTH);
        boolean afterCarriageReturn = false;
        // Lines are collected character by character so an unterminated line cannot grow past its limit.
        while (true) {
            current = reader.read();
            // Characters are counted separately because load(Reader) may be called directly with
            // any source.
            if (current >= 0 && ++characters > MAX_BYTES) {
                throw new IOException("OBJ character budget exceeded");
            }
            // A \n directly after \r belongs to the same break, so CRLF ends only one line. The \n
            // still counts as a character.
            if (current == '\n' && afterCarriageReturn) {
                afterCarriageReturn = false;
                continue;
            }
            afterCarriageReturn = current == '\r';
            if (current < 0 || current == '\r' || current == '\n') {
                // A final line without a terminator is still processed, and the next read at end
                // of stream ends the loop. Blank lines count toward MAX_LINES.
                if (current < 0 && line.length() == 0) break;
                if (++lines > MAX_LINES) throw new IOException("Too many OBJ lines");
                int comment = line.indexOf("#");
                if (comment >= 0) line.setLength(comment);
                StringTokenizer tokens = new StringTokenizer(line.toString());
                int length = line.length();
                line.setLength(0);
                if (!tokens.hasMoreTokens()) continue;
                try {
                    String type = tokens.nextToken();
                    // Lines with other keywords may run up to MAX_METADATA_LENGTH, while mesh
                    // lines must fit in MAX_LINE_LENGTH once their comment is removed. Unknown
                    // keywords fall through to default and are ignored.
                    if (length > MAX_LINE_LENGTH && isMesh(type)) {
                        throw new IOException("OBJ line too long");
                    }
                    switch (type) {
                        case "v":
                            if (positions.size() >= MAX_VERTICES) {
                                throw new IOException("Too many OBJ vertices");
                            }
                            positions.add(vector(tokens, 3, 4));
                            break;
                        case "vt":
                            if (texCoords.size() >= MAX_UVS) {
                                throw new IOException("Too many OBJ texture coordinates");
                            }
                            texCoords.add(vector(tokens, 1, 3));
                            break;
                        case "vn":
                            if (normals.size() >= MAX_NORMALS) {
                                throw new IOException("Too many OBJ normals");
                            }
                            normals.add(vector(tokens, 3, 3));
                            break;
                        case "f":
                            int count = tokens.countTokens();
                            // A face of n corners adds n - 2 triangles to the corners.size() / 3
                            // already stored. With 1050 triangles, a five-corner face would reach
                            // 1053 and is rejected before any corner is parsed.
                            if (++faces > MAX_FACES || count > MAX_FACE_CORNERS
                                    || corners.size() / 3 + count - 2 > MAX_TRIANGLES) {
                                throw new IOException("OBJ face budget exceeded");
                            }
                            if (count < 3) throw new IllegalArgumentException(
                                    "face needs three vertices");
                            // Indices are resolved against the counts so far, so a face can only
                            // refer to vertices defined above it.
                            int[] first = corner(tokens.nextToken(),
                                    positions.size(), texCoords.size(), normals.size());
                            int[] second = corner(tokens.nextToken(),
                                    positions.size(), texCoords.size(), normals.size());
                            // Fan triangulation: corners 1 to 5 become (1,2,3), (1,3,4) and
                            // (1,4,5).
                            while (tokens.hasMoreTokens()) {
                                int[] third = corner(tokens.nextToken(),
                                        positions.size(), texCoords.size(), normals.size());
                                corners.add(first);
                                corners.add(second);
                                corners.add(third);
                                second = third;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException rejected) {
                    throw new IOException("OBJ line " + lines + ": " + rejected.getMessage(), rejected);
                }
            } else if (line.length() == MAX_METADATA_LENGTH
                    || line.length() == MAX_LINE_LENGTH
                    && current != '#' && line.indexOf("#") < 0
                    && MESH_PREFIX.matcher(line).find()) {
                throw new IOException("OBJ line too long");
            } else {
                line.append((char) current);
            }
        }
        return new ObjModel(positions, texCoords, normals, corners);
    }

    private static boolean isMesh(String type) {
        return type.equals("v") || type.equals("vt") || type.equals("vn") || type.equals("f");
    }

    /**
     * v takes 3 or 4 components, with a fourth w dividing x, y and z, so "v 2 4 6 2" yields (1, 2,
     * 3). vt takes 1 to 3 components and vn exactly 3. A w of 0 produces non-finite values and is
     * rejected.
     */
    private static float[] vector(StringTokenizer tokens, int minimum, int maximum) {
        int components = tokens.countTokens();
        if (components < minimum || components > maximum) {
            throw new IllegalArgumentException("unexpected vector component count");
        }
        float[] values = new float[3];
        for (int i = 0; i < components; i++) {
            float value = Float.parseFloat(tokens.nextToken());
            if (!Float.isFinite(value)) throw new IllegalArgumentException("non-finite coordinate");
            if (i < 3) values[i] = value;
            else for (int j = 0; j < 3; j++) {
                values[j] /= value;
                if (!Float.isFinite(values[j])) {
                    throw new IllegalArgumentException("invalid homogeneous vertex");
                }
            }
        }
        return values;
    }

    private static int[] corner(String corner, int positions, int texCoords, int normals) {
        // The -1 limit keeps trailing empty strings, so "1/" is rejected. "1//3" has no texture
        // index and "1/2" has no normal. An empty position part fails in parseInt.
        String[] parts = corner.split("/", -1);
        if (parts.length > 3 || parts[parts.length - 1].isEmpty()) {
            throw new IllegalArgumentException("invalid face corner " + corner);
        }
        return new int[]{
                index(parts[0], positions),
                parts.length > 1 && !parts[1].isEmpty() ? index(parts[1], texCoords) : -1,
                parts.length == 3 ? index(parts[2], normals) : -1
        };
    }

    private static int index(String value, int size) {
        int parsed = Integer.parseInt(value);
        // OBJ indices are 1-based, and negative ones count back from the end. With 5 entries, 1
        // resolves to 0 and -1 to 4, while 0 resolves to -1 and is rejected.
        int resolved = parsed < 0 ? size + parsed : parsed - 1;
        if (resolved < 0 || resolved >= size) {
            throw new IllegalArgumentException("index out of range: " + value);
        }
        return resolved;
    }
}
