/*
 * Holds one GL buffer name for release to delete; zeroing glId makes any later release call do
 * nothing.
 */
package mojo;

import static android.opengl.GLES20.*;

final class BufferHandle extends Paintable {

    int glId;

    private static void deleteBuffer(int bufferId) {
        GlRenderer.tmpIds[0] = bufferId;
        glDeleteBuffers(1, GlRenderer.tmpIds, 0);
    }

    @Override
    public final void release() {
        if (glId != 0) {
            deleteBuffer(glId);
            glId = 0;
        }
    }

}
