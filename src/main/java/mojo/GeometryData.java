package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Vertices (or 16-bit indices) in CPU memory, laid out as GL reads them, for
 * {@link VertexBuffer#upload}. The layout is the usage word of {@link BitPacking}: 578 is position
 * (2 floats), colour (4 bytes R, G, B, A) and texture coordinates (2 floats), 20 bytes; 514 is
 * position and texture coordinates, 16 bytes; 2 is position only, 8 bytes; 0 is indices. Colours
 * are given as ARGB ints. A quad is four vertices in triangle-strip order: (x0, y0), (x1, y0),
 * (x0, y1), (x1, y1); {@link Level#createIndexBuffer} indexes the same order.
 */
public final class GeometryData {

    private static final int PCT = 578, PCT_STRIDE = BitPacking.sizeOf(PCT);
    private static final int PT = 514, PT_STRIDE = BitPacking.sizeOf(PT);

    /** Output of {@link #Bounds}: min x, min y, max x, max y. */
    public static final float[] boundsResult = new float[4];

    public ByteBuffer buffer;
    /** The same memory as 16-bit indices, for usage 0. */
    public ShortBuffer indices;
    public int stride;
    /** Byte offsets of position, colour and texture coordinates within a vertex. */
    private int[] offsets;

    public final void allocate(int count, int usage) {
        stride = BitPacking.sizeOf(usage);
        offsets = BitPacking.splitNibbles(usage);
        buffer = ByteBuffer.allocateDirect(count * stride).order(ByteOrder.nativeOrder());
        indices = buffer.asShortBuffer();
    }

    /**
     * Drops the memory; allocate makes new.
     */
    public final void release() {
        buffer = null;
        indices = null;
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }

    public final void setVertex(int index, float x, float y) {
        int o = index * stride;
        buffer.putFloat(o, x);
        buffer.putFloat(o + 4, y);
    }

    private void setVertex(int index, float x, float y, float u, float v, int color) {
        setVertex(index, x, y);
        int o = index * stride;
        if (offsets[2] != offsets[1]) {
            putColor(buffer, o + offsets[1], color);
        }
        buffer.putFloat(o + offsets[2], u);
        buffer.putFloat(o + offsets[2] + 4, v);
    }

    public final void setQuad(int index, float x0, float y0, float x1, float y1,
                              float u0, float v0, float u1, float v1, int color) {
        setVertex(index, x0, y0, u0, v0, color);
        setVertex(index + 1, x1, y0, u1, v0, color);
        setVertex(index + 2, x0, y1, u0, v1, color);
        setVertex(index + 3, x1, y1, u1, v1, color);
    }

    /**
     * Texture coordinates run from (0, 0) to (u1, v1); values above 1 repeat a repeating texture.
     */
    public final void setQuad(int index, float x0, float y0, float x1, float y1, float u1, float v1) {
        setQuad(index, x0, y0, x1, y1, 0.0F, 0.0F, u1, v1, -1);
    }

    private static void putColor(ByteBuffer b, int offset, int argb) {
        b.put(offset, (byte) (argb >> 16));
        b.put(offset + 1, (byte) (argb >> 8));
        b.put(offset + 2, (byte) argb);
        b.put(offset + 3, (byte) (argb >>> 24));
    }

    private static void putPCT(ByteBuffer b, int vertex, float x, float y, float u, float v, int color) {
        int o = vertex * PCT_STRIDE;
        b.putFloat(o, x);
        b.putFloat(o + 4, y);
        putColor(b, o + 8, color);
        b.putFloat(o + 12, u);
        b.putFloat(o + 16, v);
    }

    /**
     * Writes one vertex of layout 514.
     */
    public static void VertexPT(ByteBuffer b, int vertex, float x, float y, float u, float v) {
        int o = vertex * PT_STRIDE;
        b.putFloat(o, x);
        b.putFloat(o + 4, y);
        b.putFloat(o + 8, u);
        b.putFloat(o + 12, v);
    }

    /**
     * Writes a quad of layout 578 whose corners (x0, y0)-(x1, y1) go through the affine matrix
     * (a, b, c; d, e, f): x' = a*x + b*y + c, y' = d*x + e*y + f, the field order of
     * {@link mojo.geom.Matrix}.
     */
    public static void QuadPCTxM(ByteBuffer buf, int vertex, float a, float b, float c,
                                 float d, float e, float f, int x0, int y0, int x1, int y1,
                                 float u0, float v0, float u1, float v1, int color) {
        putPCT(buf, vertex, a * x0 + b * y0 + c, d * x0 + e * y0 + f, u0, v0, color);
        putPCT(buf, vertex + 1, a * x1 + b * y0 + c, d * x1 + e * y0 + f, u1, v0, color);
        putPCT(buf, vertex + 2, a * x0 + b * y1 + c, d * x0 + e * y1 + f, u0, v1, color);
        putPCT(buf, vertex + 3, a * x1 + b * y1 + c, d * x1 + e * y1 + f, u1, v1, color);
    }

    /**
     * Writes a quad of layout 578 whose corners (x0, y0)-(x1, y1) are turned by the unit
     * direction (dirX, dirY), which (1, 0) leaves as is, and then moved to (x, y).
     */
    public static void QuadPCTxRT(ByteBuffer buf, int vertex, float x, float y, float dirX, float dirY,
                                  float x0, float y0, float x1, float y1,
                                  float u0, float v0, float u1, float v1, int color) {
        putPCT(buf, vertex, x + x0 * dirX - y0 * dirY, y + x0 * dirY + y0 * dirX, u0, v0, color);
        putPCT(buf, vertex + 1, x + x1 * dirX - y0 * dirY, y + x1 * dirY + y0 * dirX, u1, v0, color);
        putPCT(buf, vertex + 2, x + x0 * dirX - y1 * dirY, y + x0 * dirY + y1 * dirX, u0, v1, color);
        putPCT(buf, vertex + 3, x + x1 * dirX - y1 * dirY, y + x1 * dirY + y1 * dirX, u1, v1, color);
    }

    /**
     * Indices that draw a triangle fan with GL_TRIANGLES: count / 3 triangles (first,
     * first + k + 1, first + k + 2), written from index 0.
     */
    public static void Fan(ShortBuffer indices, int first, int count) {
        for (int i = 0, k = 0; i + 2 < count; i += 3, k++) {
            indices.put(i, (short) first);
            indices.put(i + 1, (short) (first + k + 1));
            indices.put(i + 2, (short) (first + k + 2));
        }
    }

    /**
     * Compares len bytes at off1 and off2; 0 when they are equal.
     */
    public static int Compare(ByteBuffer buf, int off1, int off2, int len) {
        for (int i = 0; i < len; i++) {
            int d = buf.get(off1 + i) - buf.get(off2 + i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Box of the positions of count vertices from first, into out as min x, min y, max x, max y.
     */
    public static void Bounds(ByteBuffer buf, int first, int stride, int count, float[] out) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int o = (first + i) * stride;
            float x = buf.getFloat(o), y = buf.getFloat(o + 4);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = maxY;
    }
}
