package net.brinevio.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Host stand-in for the GPU driver's answers to GLES20.glGetString, which Robolectric's
 * ShadowGLES20 leaves returning null. Registered through {@code shadows=} in
 * robolectric.properties; everything else stays with ShadowGLES20 and its no-op natives.
 */
@Implements(GLES20.class)
public class HostGles20 extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return "Robolectric";
            case GLES20.GL_RENDERER:
                return "Robolectric host GLES20";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_texture_npot GL_OES_rgb8_rgba8";
            default:
                return null;
        }
    }
}
