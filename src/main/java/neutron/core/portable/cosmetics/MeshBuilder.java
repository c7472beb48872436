/*
 * Collects cosmetic vertices into the packed layout CosmeticMesh reads: position, uv, normal and
 * colour, STRIDE floats each, four vertices a quad. A matrix stack places the positions, and the
 * normals go through the inverse transpose of the same matrix and are normalised. uv, normal,
 * colour and the textured flag stay set until changed and are copied into each vertex; push and
 * pop save and restore only the matrix. The colour is 24-bit RGB, stored complemented (negative)
 * for an untextured vertex.
 */
package neutron.core.portable.cosmetics;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** Immediate-mode builder for cosmetic meshes in body space. */
public final class MeshBuilder {
	/** Row-major 3x4 affine matrix. */
	private float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
	private final Deque<float[]> stack = new ArrayDeque<>();
	private float[] data = new float[CosmeticMesh.STRIDE * 64];
	private int size;
	private float u, v, nx, ny, nz;
	private int rgb = 0xFFFFFF;
	private boolean textured = true;

	public void push() { stack.push(matrix.clone()); }

	public void pop() { matrix = stack.pop(); }

	public void translate(float x, float y, float z) {
		multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z});
	}

	public void scale(float x, float y, float z) {
		multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0});
	}

	/** Turns by the given degrees about the axis, counter-clockwise looking down the axis. */
	public void rotate(float degrees, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0) return;
		ax /= length;
		ay /= length;
		az /= length;
		float c = (float) Math.cos(Math.toRadians(degrees));
		float s = (float) Math.sin(Math.toRadians(degrees));
		float t = 1 - c;
		multiply(new float[] {
				t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
				t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
				t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0});
	}

	/** Applies the given matrix before the current one. */
	private void multiply(float[] b) {
		float[] a = matrix;
		float[] r = new float[12];
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 4; column++) {
				r[row * 4 + column] = a[row * 4] * b[column] + a[row * 4 + 1] * b[4 + column]
						+ a[row * 4 + 2] * b[8 + column] + (column == 3 ? a[row * 4 + 3] : 0);
			}
		}
		matrix = r;
	}

	public void textured(boolean value) { textured = value; }

	/** Channels from 0 to 1, clamped. */
	public void color(float r, float g, float b) {
		rgb = channel(r) << 16 | channel(g) << 8 | channel(b);
	}

	private static int channel(float value) {
		return Math.round(Math.max(0, Math.min(1, value)) * 255);
	}

	public void normal(float x, float y, float z) {
		nx = x;
		ny = y;
		nz = z;
	}

	public void uv(float u, float v) {
		this.u = u;
		this.v = v;
	}

	public void vertex(float x, float y, float z) {
		float[] m = matrix;
		// Cofactors of the linear part are the inverse transpose scaled by the determinant, so a
		// mirroring matrix flips them back by its sign.
		float c0 = m[5] * m[10] - m[6] * m[9], c1 = m[6] * m[8] - m[4] * m[10], c2 = m[4] * m[9] - m[5] * m[8];
		float c4 = m[2] * m[9] - m[1] * m[10], c5 = m[0] * m[10] - m[2] * m[8], c6 = m[1] * m[8] - m[0] * m[9];
		float c8 = m[1] * m[6] - m[2] * m[5], c9 = m[2] * m[4] - m[0] * m[6], c10 = m[0] * m[5] - m[1] * m[4];
		float sign = m[0] * c0 + m[1] * c1 + m[2] * c2 < 0 ? -1 : 1;
		float tx = sign * (c0 * nx + c1 * ny + c2 * nz);
		float ty = sign * (c4 * nx + c5 * ny + c6 * nz);
		float tz = sign * (c8 * nx + c9 * ny + c10 * nz);
		float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
		if (length > 0) {
			tx /= length;
			ty /= length;
			tz /= length;
		}
		append(m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7],
				m[8] * x + m[9] * y + m[10] * z + m[11], u, v, tx, ty, tz, textured ? rgb : ~rgb);
	}

	/** Repeats the last vertex, which pads a triangle to a quad. */
	public void repeatLast() {
		if (size == 0) return;
		float[] last = Arrays.copyOfRange(data, size - CosmeticMesh.STRIDE, size);
		append(last);
	}

	private void append(float... vertex) {
		if (size + vertex.length > data.length) data = Arrays.copyOf(data, data.length * 2);
		System.arraycopy(vertex, 0, data, size, vertex.length);
		size += vertex.length;
	}

	public CosmeticMesh finish(CosmeticTexture texture, Attachment attachment) {
		return new CosmeticMesh(Arrays.copyOf(data, size), texture, attachment);
	}
}
