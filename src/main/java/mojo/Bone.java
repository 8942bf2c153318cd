package mojo;

import static android.opengl.GLES20.*;

/**
 * A GL texture made by {@link GlRenderer#createTexture}: its handle, its pixel format (the index
 * into GlRenderer's format tables) and its size in pixels.
 */
public final class Bone {

    /**
     * Deletes the texture when run, at most once, like {@link BufferHandle} does for buffers.
     */
    static final class Handle extends Paintable {

        int glId;

        @Override
        public final void release() {
            if (glId != 0) {
                GlRenderer.tmpIds[0] = glId;
                glDeleteTextures(1, GlRenderer.tmpIds, 0);
                glId = 0;
            }
        }
    }

    final Handle handle;
    public int format;
    public int width, height;

    Bone() {
        handle = new Handle();
        ArrayUtils.track(this, handle);
    }

    public final void setRepeatX() {
        setWrap(GL_TEXTURE_WRAP_S);
    }

    public final void setRepeatY() {
        setWrap(GL_TEXTURE_WRAP_T);
    }

    /**
     * Like createTexture, works on unit 1 so that unit 0's binding is untouched.
     */
    private void setWrap(int axis) {
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, handle.glId);
        glTexParameteri(GL_TEXTURE_2D, axis, GL_REPEAT);
        glActiveTexture(GL_TEXTURE0);
    }

    public final void release() {
        handle.release();
    }
}
