/*
 * A GL buffer plus its layout: stride and attribute offsets come from the usage bits, and a
 * BufferHandle owns the GL name. upload copies vertexCount vertices from srcVertex of the data
 * into the buffer at dstVertex, scaling each position by stride. It then reports the rebind
 * through markBufferDirty.
 */
package mojo;

import static android.opengl.GLES20.*;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer extends BitPacking {

    final BufferHandle handle;
    int bufferId;

    int target;
    int bindingTarget;
    int stride;
    int count;
    int usage;

    int hasSecondAttrib;
    /** Byte offsets of the attributes within a vertex, from usage. */
    int[] offsets;

    VertexBuffer() {
        this.handle = new BufferHandle();
        ArrayUtils.track(this, this.handle);
    }

    public final void release() {
        bufferId = 0;
        handle.release();
    }

    public final void upload(GeometryData data, int srcVertex, int dstVertex, int vertexCount) {
        ByteBuffer bytes = data.getBuffer();
        ((Buffer) bytes).position(srcVertex * stride);
        glBindBuffer(target, bufferId);
        glBufferSubData(target, dstVertex * stride, vertexCount * stride, bytes);
        GlRenderer.markBufferDirty(this);
    }

    @Override
    public final int hashCode() {
        return bufferId;
    }
}
