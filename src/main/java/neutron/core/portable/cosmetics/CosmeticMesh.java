/*
 * Wraps a finished vertex array together with its texture and attachment, and exposes them through
 * CosmeticGeometry. Each vertex takes STRIDE floats. The ninth float carries the colour, and its
 * sign marks whether the vertex is textured.
 */
package neutron.core.portable.cosmetics;

import neutron.spi.port.CosmeticGeometry;

/** Immutable built mesh: packed vertex data plus texture and attachment. */
public final class CosmeticMesh implements CosmeticGeometry {
	/**
	 * The vertex count is derived from this value, so 36 floats give 4 vertices.
	 */
	static final int STRIDE = 9;
	private final float[] data;
	public final CosmeticTexture textureSource;
	public final String texture;
	public final Attachment attachment;

	CosmeticMesh(float[] data, CosmeticTexture texture, Attachment attach) {
		this.data = data;
		this.textureSource = texture == null ? CosmeticTexture.WHITE : texture;
		// A mesh that uses the local custom cape reports the key "custom". White meshes report the
		// null bundledKey of CosmeticTexture.WHITE.
		this.texture = textureSource.kind == CosmeticTexture.Kind.LOCAL_CUSTOM_CAPE
				? "custom" : textureSource.bundledKey;
		attachment = attach;
	}

	@Override public Part part() { return attachment.part; }
	@Override public float offsetX() { return attachment.x; }
	@Override public float offsetY() { return attachment.y; }
	@Override public float offsetZ() { return attachment.z; }
	@Override public float yawDegrees() { return attachment.yaw; }
	@Override public String texture() { return texture; }
	@Override public int vertices() { return data.length / STRIDE; }

	@Override public void emit(VertexSink sink) {
		for (int i = 0; i < data.length; i += STRIDE) {
			// A negative value stores the complemented color of an untextured vertex.
			int argb = (int) data[i + 8];
			// A non-negative colour is passed through with the textured flag set to true. A
			// negative one is complemented back to its colour and passed with the flag set to
			// false.
			sink.vertex(data[i], data[i + 1], data[i + 2],
					data[i + 3], data[i + 4], data[i + 5],
					data[i + 6], data[i + 7], argb < 0 ? ~argb : argb, argb >= 0);
		}
	}
}
