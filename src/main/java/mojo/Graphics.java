package mojo;

import android.opengl.GLES20;
import mojo.geom.Matrix;

/**
 * Flat-colour drawing and the colour helpers. Colours are ARGB ints premultiplied by their alpha,
 * as blend mode 3 (ONE, ONE_MINUS_SRC_ALPHA) draws them: 0x80808080 is white at half strength,
 * 0xD0000000 darkens, and a colour with alpha 0 but some RGB, such as 0x404040, adds light.
 */
public final class Graphics {

    /** Unit quad (0,0)-(1,1) in strip order; its first two vertices also make the unit line. */
    private static VertexBuffer unitShape;
    private static final Matrix shapeMatrix = new Matrix();

    /** Clip rectangles x, y, w, h of the clips in force, outermost first; 8 may nest. */
    private static final int[] clips = new int[8 * 4];
    private static int clipDepth;

    private static VertexBuffer unitShape() {
        if (unitShape == null) {
            GeometryData data = new GeometryData();
            data.allocate(4, 2);
            data.setVertex(0, 0.0F, 0.0F);
            data.setVertex(1, 1.0F, 0.0F);
            data.setVertex(2, 0.0F, 1.0F);
            data.setVertex(3, 1.0F, 1.0F);
            unitShape = GlRenderer.createBuffer(4, 2);
            unitShape.upload(data, 0, 0, 4);
            data.release();
        }
        return unitShape;
    }

    /**
     * Draws the first count vertices of the unit shape with GL mode mode, mapped by
     * x' = a*x + b*y + c, y' = d*x + e*y + f.
     */
    private static void drawShape(int color, int mode, int count,
                                  float a, float b, float c, float d, float e, float f) {
        Matrix m = shapeMatrix;
        m.scaleX = a;
        m.skewY = b;
        m.translateX = c;
        m.skewX = d;
        m.scaleY = e;
        m.translateY = f;
        GlRenderer.setColor(color);
        GlRenderer.bindTexture(null);
        GlRenderer.setMatrix(m);
        GlRenderer.bindBuffer(unitShape(), 0);
        GlRenderer.drawArrays(mode, 0, count);
    }

    public static void fillRect(int color, float x, float y, float w, float h) {
        drawShape(color, GLES20.GL_TRIANGLE_STRIP, 4, w, 0.0F, x, 0.0F, h, y);
    }

    public static void drawLine(int color, float x1, float y1, float x2, float y2) {
        // (0,0)-(1,0) goes to (x1,y1)-(x2,y2).
        drawShape(color, GLES20.GL_LINES, 2, x2 - x1, 0.0F, x1, y2 - y1, 0.0F, y1);
    }

    /**
     * Limits drawing to the rectangle, within any clip already in force, until restoreClip.
     */
    public static void clip(int x, int y, int w, int h) {
        if (clipDepth > 0) {
            int o = (clipDepth - 1) * 4;
            int right = Math.min(x + w, clips[o] + clips[o + 2]);
            int bottom = Math.min(y + h, clips[o + 1] + clips[o + 3]);
            x = Math.max(x, clips[o]);
            y = Math.max(y, clips[o + 1]);
            w = Math.max(right - x, 0);
            h = Math.max(bottom - y, 0);
        }
        int o = clipDepth * 4;
        clips[o] = x;
        clips[o + 1] = y;
        clips[o + 2] = w;
        clips[o + 3] = h;
        clipDepth++;
        GlRenderer.setScissor(x, y, w, h);
        GlRenderer.setScissorEnabled(true);
    }

    /**
     * Goes back to the clip in force before the last clip, or to none.
     */
    public static void restoreClip() {
        if (clipDepth > 0) {
            clipDepth--;
        }
        if (clipDepth == 0) {
            GlRenderer.setScissorEnabled(false);
        } else {
            int o = (clipDepth - 1) * 4;
            GlRenderer.setScissor(clips[o], clips[o + 1], clips[o + 2], clips[o + 3]);
        }
    }

    /**
     * White at alpha a (0..255); 0 is fully transparent.
     */
    public static int alphaColor(int a) {
        return a << 24 | a << 16 | a << 8 | a;
    }

    /**
     * The RGB colour rgb at alpha a (0..255), premultiplied. With additive set the alpha byte is 0,
     * so the colour adds to what is below instead of covering it.
     */
    public static int blendColor(int rgb, int a, int additive) {
        int r = (rgb >> 16 & 0xFF) * a / 255;
        int g = (rgb >> 8 & 0xFF) * a / 255;
        int b = (rgb & 0xFF) * a / 255;
        return (additive != 0 ? 0 : a << 24) | r << 16 | g << 8 | b;
    }

    /**
     * A straight ARGB colour made premultiplied, as blendColor does with its own alpha.
     */
    public static int makeColor(int argb, int additive) {
        return blendColor(argb, argb >>> 24, additive);
    }

    /**
     * The opaque colour of hue h and saturation s at full value, each 0..255 (hue 256 is a full
     * turn), made premultiplied as makeColor does.
     */
    public static int fromHsv(int h, int s, int additive) {
        int sector = (h & 0xFF) * 6;
        int f = sector & 0xFF;
        int p = 255 - s;
        int q = 255 - s * f / 255;
        int t = 255 - s * (255 - f) / 255;
        int rgb;
        switch (sector >> 8) {
            case 0: rgb = 255 << 16 | t << 8 | p; break;
            case 1: rgb = q << 16 | 255 << 8 | p; break;
            case 2: rgb = p << 16 | 255 << 8 | t; break;
            case 3: rgb = p << 16 | q << 8 | 255; break;
            case 4: rgb = t << 16 | p << 8 | 255; break;
            default: rgb = 255 << 16 | p << 8 | q; break;
        }
        return makeColor(0xFF000000 | rgb, additive);
    }
}
