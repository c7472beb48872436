/*
 * Builds an indexed triangle mesh from an ObjModel's flat position, texture and normal triples and
 * its per-corner index triples. The constructor validates the input, merges each distinct
 * (position, texcoord, normal) combination into one output vertex, and fills compact arrays in
 * first-seen vertex order. If any corner lacks a normal, the supplied normals are ignored and
 * normals are computed from the triangles instead. draw then hands the finished arrays to the
 * caller's sink.
 */
package neutron.core.cosmetics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Normalizes one indexed OBJ layer into a validated triangle mesh for the caller's draw backend. */
public final class BandanaGeometry {
    public interface IndexedMeshSink {
        void draw(float[] positions, float[] texCoords, float[] normals, int[] indices);
    }

    private final float[] positions;
    private final float[] uvs;
    private final float[] normals;
    private final int[] indices;

    public BandanaGeometry(ObjModel model) {
        if (model == null) throw new IllegalArgumentException("Missing bandana model");
        float[] xyz = model.positions();
        float[] uvw = model.texCoords();
        float[] directions = model.normals();
        validateTriples(xyz);
        validateTriples(uvw);
        validateTriples(directions);
        int[] corners = model.corners();
        // Each corner is three ints and each triangle three corners. For example, 18 ints make two
        // triangles and six output indices.
        if (corners.length % 9 != 0) throw new IllegalArgumentException("Incomplete triangle");
        boolean generatedNormals = false;
        Map<List<Integer>, Integer> vertices = new HashMap<>();
        indices = new int[corners.length / 3];
        for (int i = 0; i < corners.length; i += 3) {
            int p = corners[i];
            int t = corners[i + 1];
            int n = corners[i + 2];
            // A position index is required, while texcoord and normal may be -1 for "absent". The
            // bounds count triples, not floats.
            if (p < 0 || p >= xyz.length / 3 || t < -1 || t >= uvw.length / 3 || n < -1 || n >= directions.length / 3) {
                throw new IllegalArgumentException("Invalid OBJ index at corner " + (i / 3));
            }
            if (n == -1) generatedNormals = true;
            // Arrays.asList gives value-based equals and hashCode, so a repeated combination
            // reuses its vertex. New vertices are numbered densely from 0 in the order they first
            // appear.
            List<Integer> key = Arrays.asList(p, t, n);
            Integer vertex = vertices.get(key);
            if (vertex == null) {
                vertex = vertices.size();
                vertices.put(key, vertex);
            }
            indices[i / 3] = vertex;
        }
        positions = new float[vertices.size() * 3];
        uvs = new float[vertices.size() * 2];
        normals = new float[positions.length];
        for (Map.Entry<List<Integer>, Integer> entry : vertices.entrySet()) {
            List<Integer> key = entry.getKey();
            int vertex = entry.getValue();
            System.arraycopy(xyz, key.get(0) * 3, positions, vertex * 3, 3);
            // Input texcoords are stored as triples, but only u and v are copied. A corner without
            // a texcoord keeps the zero-filled default.
            if (key.get(1) >= 0) System.arraycopy(uvw, key.get(1) * 3, uvs, vertex * 2, 2);
            // This is all-or-nothing: one corner with n == -1 discards every supplied normal for
            // the whole mesh.
            if (!generatedNormals) System.arraycopy(directions, key.get(2) * 3, normals, vertex * 3, 3);
        }
        if (generatedNormals) calculateNormals(positions, indices, normals);
    }

    public void draw(IndexedMeshSink sink) {
        // The internal arrays are passed directly, so anything the sink writes into them persists
        // into later draws.
        sink.draw(positions, uvs, normals, indices);
    }

    private static void validateTriples(float[] values) {
        if (values.length % 3 != 0) throw new IllegalArgumentException("Incomplete OBJ triple");
        for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite OBJ value");
    }

    /**
     * Sums each triangle's unnormalized edge cross product into its three vertices, so larger
     * triangles weigh more, then normalizes each sum.
     */
    private static void calculateNormals(float[] positions, int[] indices, float[] normals) {
        double[] sums = new double[positions.length];
        for (int i = 0; i < indices.length; i += 3) {
            int a = indices[i] * 3;
            int b = indices[i + 1] * 3;
            int c = indices[i + 2] * 3;
            double ux = positions[a], uy = positions[a + 1], uz = positions[a + 2];
            double bx = positions[b] - ux, by = positions[b + 1] - uy, bz = positions[b + 2] - uz;
            double cx = positions[c] - ux, cy = positions[c + 1] - uy, cz = positions[c + 2] - uz;
            double nx = by * cz - bz * cy;
            double ny = bz * cx - bx * cz;
            // Example: a = (0,0,0), b = (1,0,0), c = (0,1,0) gives edges (1,0,0) and (0,1,0). The
            // cross product is (0,0,1), so counter-clockwise winding faces +z.
            double nz = bx * cy - by * cx;
            for (int vertex = i; vertex < i + 3; vertex++) {
                int base = indices[vertex] * 3;
                sums[base] += nx;
                sums[base + 1] += ny;
                sums[base + 2] += nz;
            }
        }
        for (int i = 0; i < sums.length; i += 3) {
            // Nested hypot avoids the overflow and underflow of squaring the components directly.
            double length = Math.hypot(Math.hypot(sums[i], sums[i + 1]), sums[i + 2]);
            // A vertex whose contributions cancel or are degenerate gets (0,0,1). Only z needs
            // setting because the array starts zeroed.
            if (length == 0.0) normals[i + 2] = 1.0f;
            else for (int j = i; j < i + 3; j++) normals[j] = (float) (sums[j] / length);
        }
    }
}
