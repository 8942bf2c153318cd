package mojo;

import mojo.geom.FixedMatrix;
import mojo.geom.Matrix;
import mojo.geom.Transform;

/**
 * The draw state of one shader pipeline, set through {@link GlRenderer}. The setters only record;
 * flush() hands the state to GL right before each draw. The translation set by setTranslation
 * stays until changed. The offset added by translate or set by offset, and the model matrix set
 * by setTransform, setMatrix or setFixedMatrix, apply to the next draw only: a position is drawn at
 * model * p + translation + offset.
 */
abstract class RenderBatch {

    /** The index buffer bound to GL_ELEMENT_ARRAY_BUFFER, a binding shared by every batch. */
    static VertexBuffer activeBuffer;

    static final int TEXTURE_DIRTY = 1, VERTICES_DIRTY = 2, INDICES_DIRTY = 0x400000;
    static final int ALL_DIRTY = TEXTURE_DIRTY | VERTICES_DIRTY | INDICES_DIRTY;

    /** State flush() must send again even if unchanged; INDICES_DIRTY is set by GlRenderer. */
    int flags;

    float translationX, translationY;
    float offsetX, offsetY;
    /** The model matrix, 4x4 in GL's column-major order; used while hasModel is set. */
    final float[] model = new float[16];
    boolean hasModel;
    Transform transform;
    /** Projection set by GlRenderer.setViewTransform; null draws in screen pixels. */
    Transform view;
    int color = -1;
    Bone texture;
    VertexBuffer vertices;
    int firstVertex;
    VertexBuffer indices;

    abstract void activate();

    abstract void deactivate();

    abstract void flush();

    final void translate(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
    }

    final void offset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    final void setTranslation(float x, float y) {
        translationX = x;
        translationY = y;
    }

    final void bindTexture(Bone tex) {
        if (tex != texture) {
            texture = tex;
            flags |= TEXTURE_DIRTY;
        }
    }

    /**
     * A 4x4 model matrix in 16.16 fixed point.
     */
    final void setTransform(Transform m) {
        toColumnMajor(m, model);
        hasModel = true;
        transform = m;
    }

    /**
     * A 16.16 fixed-point 4x4 matrix as GL's column-major floats.
     */
    static void toColumnMajor(Transform m, float[] d) {
        d[0] = m.m00 / 65536f; d[4] = m.m01 / 65536f; d[8] = m.m02 / 65536f; d[12] = m.m03 / 65536f;
        d[1] = m.m10 / 65536f; d[5] = m.m11 / 65536f; d[9] = m.m12 / 65536f; d[13] = m.m13 / 65536f;
        d[2] = m.m20 / 65536f; d[6] = m.m21 / 65536f; d[10] = m.m22 / 65536f; d[14] = m.m23 / 65536f;
        d[3] = m.m30 / 65536f; d[7] = m.m31 / 65536f; d[11] = m.m32 / 65536f; d[15] = m.m33 / 65536f;
    }

    final void removeTransform(Transform m) {
        if (transform == m) {
            transform = null;
            hasModel = false;
        }
    }

    final void setMatrix(Matrix m) {
        setAffine(m.scaleX, m.skewY, m.translateX, m.skewX, m.scaleY, m.translateY);
    }

    /**
     * An affine model matrix in 16.16 fixed point.
     */
    final void setFixedMatrix(FixedMatrix m) {
        setAffine(m.scaleX / 65536f, m.skewY / 65536f, m.translateX / 65536f,
                m.skewX / 65536f, m.scaleY / 65536f, m.translateY / 65536f);
    }

    /**
     * x' = a*x + b*y + c, y' = d*x + e*y + f.
     */
    private void setAffine(float a, float b, float c, float d, float e, float f) {
        float[] m = model;
        m[0] = a; m[4] = b; m[8] = 0; m[12] = c;
        m[1] = d; m[5] = e; m[9] = 0; m[13] = f;
        m[2] = 0; m[6] = 0; m[10] = 1; m[14] = 0;
        m[3] = 0; m[7] = 0; m[11] = 0; m[15] = 1;
        hasModel = true;
        transform = null;
    }

    /**
     * The vertices of the next draw start at vertex first of vb.
     */
    final void bindBuffer(VertexBuffer vb, int first) {
        if (vb != vertices || first != firstVertex) {
            vertices = vb;
            firstVertex = first;
            flags |= VERTICES_DIRTY;
        }
    }

    /**
     * The index buffer of the next drawElements.
     */
    final void setIndices(VertexBuffer ib) {
        indices = ib;
    }

    /**
     * The colour every vertex is multiplied by, premultiplied ARGB.
     */
    final void setColor(int argb) {
        color = argb;
    }

    /**
     * Ends what applies to one draw only; flush() calls it once the state is sent.
     */
    final void endDraw() {
        offsetX = 0;
        offsetY = 0;
        hasModel = false;
        transform = null;
        flags = 0;
    }
}
