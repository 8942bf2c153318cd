/*
 * Static front end to GLES 2.0 drawing. It caches blend mode, clear color and scissor state so an
 * unchanged value skips the GL call. Texture, buffer, color and transform state go to the active
 * RenderBatch. Each draw first runs flushState, which switches batches if the active one changed
 * and then flushes pending state to GL. init must run first, on a thread with a current GL
 * context, since it creates the default batch that every forwarding call uses.
 */
package mojo;

import static android.opengl.GLES20.*;

import mojo.geom.FixedMatrix;
import mojo.geom.Matrix;
import mojo.geom.Transform;

public final class GlRenderer extends RenderBase {

    private static String rendererName;

    private static int currentBlend;
    private static int currentColor;

    private static boolean scissorOn;

    private static DefaultBatch defaultBatch;
    private static RenderBatch lastBatch;
    private static RenderBatch activeBatch;

    private static final Bounds scissorRect = new Bounds();

    /**
     * Shared one-element scratch array for glGen and glDelete names; each caller reads it straight
     * after the call.
     */
    static final int[] tmpIds = new int[1];

    /**
     * Source and destination factor pairs indexed by mode * 2: mode 0 replaces, 1 adds, 2 is alpha
     * blending, 3 is premultiplied alpha and 4 multiplies by the source color.
     */
    private static final int[] blendFactors = {
            GL_ONE, GL_ZERO, GL_ONE, GL_ONE,
            GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
            GL_ONE, GL_ONE_MINUS_SRC_ALPHA,
            GL_ZERO, GL_SRC_COLOR
    };
    /**
     * Indexed by texture format 0 to 4, with one unsigned byte per channel in every format.
     */
    public static final int[] pixelTypes = {
            GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE,
            GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE
    };
    public static final int[] pixelFormats = {
            GL_ALPHA, GL_LUMINANCE, GL_LUMINANCE_ALPHA,
            GL_RGB, GL_RGBA
    };
    public static final int[] internalFormats = {
            GL_ALPHA, GL_LUMINANCE, GL_LUMINANCE_ALPHA,
            GL_RGB, GL_RGBA
    };

    public static Bone createTexture(int width, int height, int format) {

        glGenTextures(1, tmpIds, 0);
        int texId = tmpIds[0];

        // Works on unit 1 so the texture bound on unit 0 is left alone; unit 0 is made active
        // again before returning.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, texId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);

        int type = pixelTypes[format];
        int pixelFormat = pixelFormats[format];

        // Allocates storage only; with null data the contents are undefined until uploaded.
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormats[format], width, height, 0, pixelFormat, type, null);

        Bone bone = new Bone();
        bone.handle.glId = texId;
        bone.format = format;
        bone.width = width;
        bone.height = height;

        glActiveTexture(GL_TEXTURE0);

        return bone;
    }

    static void init() {
        rendererName = glGetString(GL_RENDERER);

        // Sets the bit that supportsNpot reads.
        flags = 2;

        // Rows are tightly packed, so rows whose byte size is not a multiple of 4, such as a
        // 3-pixel RGB row of 9 bytes, transfer correctly.
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        glEnable(GL_BLEND);
        // Starts with premultiplied alpha blending.
        setBlendMode(3);

        defaultBatch = new DefaultBatch();

        defaultBatch.init();

        activeBatch = defaultBatch;

        lastBatch = activeBatch;
    }

    public static void translate(float dx, float dy) {
        activeBatch.translate(dx, dy);
    }

    public static void clear(int argb) {
        // currentColor starts at 0, which matches GL's default all-zero clear color, so clear(0)
        // needs no glClearColor call.
        if (currentColor != argb) {
            currentColor = argb;
            glClearColor(
                    ((argb >> 16) & 0xFF) / 255f,
                    ((argb >> 8) & 0xFF) / 255f,
                    ((argb >> 0) & 0xFF) / 255f,
                    ((argb >> 24) & 0xFF) / 255f);
        }
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    }

    public static void translateFixed(int dx, int dy) {
        // Converts 16.16 fixed point, so 98304 becomes 1.5.
        activeBatch.setTranslation(dx / 65536f, dy / 65536f);
    }

    public static void setScissor(int x, int y, int w, int h) {
        Bounds rect = scissorRect;
        if (rect.x != x || rect.y != y || rect.width != w || rect.height != h) {
            scissorRect.set(x, y, w, h);
            // GL's scissor origin is bottom-left: with viewportHeight 480, y 10 and h 100 give a
            // GL y of 370.
            glScissor(x, GameSurfaceView.viewportHeight - (y + h), w, h);
        }
    }

    public static void bindTexture(Bone tex) {
        activeBatch.bindTexture(tex);
    }

    public static void setTransform(Transform mtx) {
        activeBatch.setTransform(mtx);
    }

    public static void setMatrix(Matrix mtx) {
        activeBatch.setMatrix(mtx);
    }

    public static void setFixedMatrix(FixedMatrix mtx) {
        activeBatch.setFixedMatrix(mtx);
    }

    /**
     * Sets 0x400000 only for index buffers (usage 0), and only while some index buffer is active:
     * creating or uploading one rebinds GL_ELEMENT_ARRAY_BUFFER behind the batch.
     */
    static void markBufferDirty(VertexBuffer vb) {
        int flag = RenderBatch.activeBuffer != null ? RenderBatch.INDICES_DIRTY : 0;
        flag = vb.usage != 0 ? 0 : flag;
        activeBatch.flags |= flag;
    }

    public static void bindBuffer(VertexBuffer vb, int first) {
        activeBatch.bindBuffer(vb, first);
    }

    public static void setScissorEnabled(boolean enabled) {
        if (scissorOn != enabled) {
            scissorOn = enabled;
            if (enabled)
                glEnable(GL_SCISSOR_TEST);
            else
                glDisable(GL_SCISSOR_TEST);
        }
    }

    public static String getRendererName() {
        return rendererName;
    }

    public static VertexBuffer createBuffer(int count, int usage) {
        VertexBuffer vb = new VertexBuffer();
        vb.count = count;
        vb.usage = usage;
        // For usage 0 this is a two-byte index stride, so count 6 allocates 12 bytes.
        vb.stride = VertexBuffer.sizeOf(usage);
        vb.offsets = VertexBuffer.splitNibbles(usage);

        vb.target = usage == 0 ? GL_ELEMENT_ARRAY_BUFFER : GL_ARRAY_BUFFER;
        vb.bindingTarget = usage == 0 ? GL_ELEMENT_ARRAY_BUFFER_BINDING : GL_ARRAY_BUFFER_BINDING;
        vb.hasSecondAttrib = VertexBuffer.getNibble(usage, 1) > 0 ? 1 : 0;

        int[] ids = tmpIds;
        glGenBuffers(1, ids, 0);
        vb.bufferId = ids[0];
        vb.handle.glId = vb.bufferId;
        glBindBuffer(vb.target, vb.bufferId);
        // Reserves count * stride bytes with no data; upload fills them later.
        glBufferData(vb.target, count * vb.stride, null, GL_STATIC_DRAW);
        markBufferDirty(vb);

        return vb;
    }

    public static void drawArrays(int mode, int first, int count) {
        flushState();
        glDrawArrays(mode, first, count);
    }

    public static void removeTransform(Transform mtx) {
        activeBatch.removeTransform(mtx);
    }

    public static void setIndexBuffer(VertexBuffer vb) {
        activeBatch.setIndices(vb);
    }

    public static void resetTranslation() {
        activeBatch.setTranslation(0f, 0f);
    }

    public static void translateX(int dx) {
        activeBatch.translate(dx / 65536f, 0);
    }

    public static void setColor(int argb) {
        activeBatch.setColor(argb);
    }

    /**
     * The projection for every later draw, in place of screen pixels.
     */
    public static void setViewTransform(Transform view) {
        activeBatch.view = view;
    }

    /**
     * Forgets which texture and buffers GL has bound, so the next draw binds them again.
     */
    public static void invalidate() {
        activeBatch.flags |= RenderBatch.ALL_DIRTY;
    }

    private static final void flushState() {
        RenderBatch lastBatch = GlRenderer.lastBatch;
        // The local lastBatch shadows the field. On a batch change the old batch is deactivated
        // before the new one activates, and the flush runs on every draw.
        if (lastBatch != activeBatch) {
            lastBatch.deactivate();
            activeBatch.activate();

            GlRenderer.lastBatch = activeBatch;
        }
        GlRenderer.lastBatch.flush();
    }

    public static void drawElements(int indexCount) {
        flushState();
        // Indices are unsigned shorts read from the start of the bound index buffer.
        glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
    }

    public static void offset(float dx, float dy) {
        activeBatch.offset(dx, dy);
    }

    public static void setBlendMode(int mode) {
        if (currentBlend != mode) {
            currentBlend = mode;
            int[] factors = blendFactors;
            // Modes outside 0 to 4 index past blendFactors and throw.
            int base = mode * 2;
            glBlendFunc(factors[base + 0], factors[base + 1]);
        }
    }

}
