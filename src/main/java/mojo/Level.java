package mojo;

import mojo.util.MathUtil;

/**
 * Index buffers for quads written in {@link GeometryData}'s corner order: quad q is vertices
 * 4q..4q+3 drawn as the triangles (4q, 4q+1, 4q+2) and (4q+2, 4q+1, 4q+3).
 */
public final class Level {

    private static VertexBuffer sharedQuads;
    private static int sharedCount;

    /**
     * A new index buffer for quadCount quads, 6 indices each.
     */
    public static VertexBuffer createIndexBuffer(int quadCount) {
        int count = quadCount * 6;
        GeometryData data = new GeometryData();
        data.allocate(count, 0);
        for (int q = 0, i = 0; q < quadCount; q++, i += 6) {
            int v = q * 4;
            data.indices.put(i, (short) v);
            data.indices.put(i + 1, (short) (v + 1));
            data.indices.put(i + 2, (short) (v + 2));
            data.indices.put(i + 3, (short) (v + 2));
            data.indices.put(i + 4, (short) (v + 1));
            data.indices.put(i + 5, (short) (v + 3));
        }
        VertexBuffer indices = GlRenderer.createBuffer(count, 0);
        indices.upload(data, 0, 0, count);
        data.release();
        return indices;
    }

    /**
     * A shared index buffer holding at least quadCount quads. It is replaced by a bigger one, of
     * the next power of two, when more are asked for; holders of the old one keep it.
     */
    public static VertexBuffer getQuadIndices(int quadCount) {
        if (quadCount > sharedCount) {
            sharedCount = MathUtil.nextPowerOfTwo(quadCount);
            sharedQuads = createIndexBuffer(sharedCount);
        }
        return sharedQuads;
    }
}
