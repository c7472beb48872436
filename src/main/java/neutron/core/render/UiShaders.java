/*
 * Builds GUI shader source text by reading fragment files from one classpath directory and joining
 * them end to end. Every program is plain concatenation, so the order of the calls is the order of
 * the code in the final program. All reads go through source, which fails with
 * IllegalStateException when a fragment is missing or cannot be read.
 */
package neutron.core.render;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Composes Neutron's analytic GUI shaders from source fragments on the classpath. */
public final class UiShaders {
    private UiShaders() {
    }

    /** One program covering every supported shape, using the pearl or blaze fill declarations. */
    public static String deferredShapes(boolean pearl) {
        // The flag only picks which declarations fragment comes first; true gives pearl-fill.frag,
        // fill-body.glsl, shadow-body.glsl and shape-main.glsl, in that order.
        return shapeProgram(pearl ? "pearl-fill.frag" : "blaze-fill.frag");
    }

    public static String analyticFill(String declarationsFile) {
        return source(declarationsFile) + source("fill-body.glsl");
    }

    public static String analyticShadow() {
        // This standalone shadow program puts shadow.frag before the shared shadow body, where
        // shapeProgram puts the fill declarations and fill body there instead.
        return source("shadow.frag") + source("shadow-body.glsl");
    }

    public static String shapeProgram(String declarationsFile) {
        return analyticFill(declarationsFile)
                + source("shadow-body.glsl")
                + source("shape-main.glsl");
    }

    public static String source(String file) {
        // The leading slash makes getResourceAsStream resolve the path from the classpath root
        // rather than relative to this class's package.
        String path = "/neutron/shaders/gui/" + file;
        try (InputStream input = UiShaders.class.getResourceAsStream(path)) {
            // A null stream means the resource was not found, so the error surfaces here instead
            // of later as a shader compile failure.
            if (input == null) throw new IllegalStateException("Missing GUI shader " + path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            // Decodes as UTF-8 whatever the platform default charset is.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read GUI shader " + path, e);
        }
    }
}
