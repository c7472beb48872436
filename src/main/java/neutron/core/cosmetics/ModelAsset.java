/*
 * Lazily decodes one asset under /cosmetics/hosted/ and caches it, decoding again only when
 * CosmeticAssets.digest for the path differs from the value stored at the last load.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class ModelAsset<T> {

    private final String path;
    private final Decoder<T> decoder;
    private final String exhaustionMessage;
    private T value;
    private String digest;
    private boolean loaded;

    public ModelAsset(String relativePath, Decoder<T> decoder) {
        this.path = "/cosmetics/hosted/" + relativePath;
        this.decoder = decoder;
        this.exhaustionMessage = "[Neutron] Decoder exhausted resources for " + path;
    }

    /**
     * A missing stream, an IOException, or the decoder running out of memory or stack all cache
     * null under the current digest, so the asset is not retried until the digest changes. Pending
     * is rethrown before the cache is touched, so the next call tries again.
     */
    public T get() throws CosmeticAssets.Pending {
        String source = CosmeticAssets.digest(path);
        if (loaded && Objects.equals(digest, source)) return value;
        T decoded = null;
        try (InputStream in = CosmeticAssets.open(path)) {
            if (in != null) {
                try {
                    decoded = decoder.decode(in);
                } catch (OutOfMemoryError | StackOverflowError ignored) {
                    System.err.println(exhaustionMessage);
                }
            }
        } catch (CosmeticAssets.Pending pending) {
            throw pending;
        } catch (IOException rejected) {
            decoded = null;
            System.err.println("[Neutron] Rejected " + path + ": " + rejected.getMessage());
        }
        value = decoded;
        digest = source;
        loaded = true;
        return value;
    }

    public interface Decoder<T> {
        T decode(InputStream in) throws IOException;
    }
}
