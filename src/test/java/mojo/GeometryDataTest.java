package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import mojo.geom.Sampler;
import mojo.util.DataBuffer;

public class GeometryDataTest {

    /** Positions of four vertices from first, as x0, y0, x1, y1, ... */
    private static float[] corners(ByteBuffer b, int first, int stride) {
        float[] p = new float[8];
        for (int i = 0; i < 4; i++) {
            p[i * 2] = b.getFloat((first + i) * stride);
            p[i * 2 + 1] = b.getFloat((first + i) * stride + 4);
        }
        return p;
    }

    @Test
    public void everyQuadWriterUsesTheStripCornerOrder() {
        // Strips (drawArrays mode 5) and the quad index buffer (0,1,2)(2,1,3) both need
        // (x0,y0) (x1,y0) (x0,y1) (x1,y1); another order draws a bow tie.
        float[] expected = {10, 20, 40, 20, 10, 60, 40, 60};
        GeometryData data = new GeometryData();
        data.allocate(12, 578);
        data.setQuad(0, 10, 20, 40, 60, 0, 0, 1, 1, 0xFF102030);
        GeometryData.QuadPCTxM(data.buffer, 4, 1, 0, 0, 0, 1, 0, 10, 20, 40, 60, 0, 0, 1, 1, -1);
        GeometryData.QuadPCTxRT(data.buffer, 8, 0, 0, 1, 0, 10, 20, 40, 60, 0, 0, 1, 1, -1);
        assertArrayEquals(expected, corners(data.buffer, 0, data.stride), 0);
        assertArrayEquals(expected, corners(data.buffer, 4, data.stride), 0);
        assertArrayEquals(expected, corners(data.buffer, 8, data.stride), 0);

        // Colour bytes R, G, B, A at offset 8 and texture coordinates at 12, as the usage word
        // 578 tells the shader.
        assertEquals(0x10, data.buffer.get(8));
        assertEquals(0x20, data.buffer.get(9));
        assertEquals(0x30, data.buffer.get(10));
        assertEquals((byte) 0xFF, data.buffer.get(11));
        assertEquals(1.0F, data.buffer.getFloat(3 * data.stride + 12), 0);

        GeometryData.Bounds(data.buffer, 0, data.stride, 12, GeometryData.boundsResult);
        assertArrayEquals(new float[] {10, 20, 40, 60}, GeometryData.boundsResult, 0);
    }

    @Test
    public void cubicAndSmoothCurvesKeepEachComponentOfTheirKeys() {
        // keys 0, 10, 20 with two components a key: a ramp 0, 10, 20 and a constant 5
        for (int mode = 1; mode <= 2; mode++) {
            DataBuffer out = new DataBuffer(64);
            out.writeIntArray(new int[] {0, 10, 20});
            out.writeIntArray(new int[] {0, 5 << 16, 10 << 16, 5 << 16, 20 << 16, 5 << 16});
            out.writeInt(2);
            out.writeInt(mode);
            Sampler curve = new Sampler();
            curve.readFrom(new DataReader(out.data));
            assertEquals(5 << 16, curve.sample(5)[1]);
            assertEquals(5 << 16, curve.sample(15)[1]);
        }
    }
}
