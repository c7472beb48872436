/*
 * Says where a mesh's texture comes from. There are two shared constants, white and the local
 * custom cape, and bundled instances that carry a key. resolve lets each renderer map the three
 * cases to its own texture type.
 */
package neutron.core.portable.cosmetics;

import java.util.function.Function;
import java.util.function.Supplier;

/** Texture of a cosmetic mesh: plain white, the local custom cape, or a bundled texture key. */
public final class CosmeticTexture {
	public enum Kind { WHITE, LOCAL_CUSTOM_CAPE, BUNDLED }
	public static final CosmeticTexture WHITE = new CosmeticTexture(Kind.WHITE, null);
	public static final CosmeticTexture LOCAL_CUSTOM_CAPE =
			new CosmeticTexture(Kind.LOCAL_CUSTOM_CAPE, null);

	public final Kind kind;
	public final String bundledKey;

	private CosmeticTexture(Kind kind, String bundledKey) {
		this.kind = kind;
		this.bundledKey = bundledKey;
	}

	static CosmeticTexture bundled(String key) {
		return new CosmeticTexture(Kind.BUNDLED, key);
	}

	/**
	 * Only the branch that matches is evaluated, so the localCape supplier runs only for the local
	 * custom cape. The bundled function receives the non-null key.
	 */
	public <T> T resolve(T white, Supplier<? extends T> localCape,
	                     Function<String, ? extends T> bundled) {
		return switch (kind) {
			case WHITE -> white;
			case LOCAL_CUSTOM_CAPE -> localCape.get();
			case BUNDLED -> bundled.apply(bundledKey);
		};
	}
}
