package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Host stand-in for Android's javax.microedition.khronos.egl.EGLContext. Android's class creates
 * com.google.android.gles_jni.EGLImpl in its static initialiser, which runs native code, and
 * Robolectric never instruments javax.*; this one hands out the plain {@link HostEgl} instead.
 * Test classes come first on the class path, so this class is loaded in place of Android's.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new HostEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
