/*
 * The int constants here are a subset of Android's EGL10 set, so code compiled against this
 * interface can name no others.
 */
package javax.microedition.khronos.egl;

/**
 * Host stand-in for Android's javax.microedition.khronos.egl.EGL10, whose static initialiser
 * builds its object constants from native gles_jni classes. Same members as Android's: the four
 * object constants, the methods, and the int constants {@link HostEgl} answers with (callers
 * compiled against Android's interface have its int constants inlined already).
 */
public interface EGL10 extends EGL {
    int EGL_SUCCESS = 0x3000;
    int EGL_BAD_ATTRIBUTE = 0x3004;
    int EGL_NONE = 0x3038;
    int EGL_RED_SIZE = 0x3024;
    int EGL_GREEN_SIZE = 0x3023;
    int EGL_BLUE_SIZE = 0x3022;
    int EGL_ALPHA_SIZE = 0x3021;
    int EGL_CONFIG_CAVEAT = 0x3027;
    int EGL_SURFACE_TYPE = 0x3033;
    int EGL_RENDERABLE_TYPE = 0x3040;
    int EGL_WINDOW_BIT = 0x04;
    int EGL_VENDOR = 0x3053;
    int EGL_VERSION = 0x3054;

    Object EGL_DEFAULT_DISPLAY = null;
    /**
     * These no-object constants are plain Java objects, not handles built by the native Android
     * classes.
     */
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {
    };
    EGLContext EGL_NO_CONTEXT = new HostEgl.Context();
    EGLSurface EGL_NO_SURFACE = new EGLSurface() {
    };

    boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);

    boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list);

    EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config);

    EGLContext eglGetCurrentContext();

    EGLDisplay eglGetCurrentDisplay();

    EGLSurface eglGetCurrentSurface(int readdraw);

    EGLDisplay eglGetDisplay(Object native_display);

    int eglGetError();

    boolean eglInitialize(EGLDisplay display, int[] major_minor);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value);

    String eglQueryString(EGLDisplay display, int name);

    boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value);

    boolean eglReleaseThread();

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    boolean eglTerminate(EGLDisplay display);

    boolean eglWaitGL();

    boolean eglWaitNative(int engine, Object bindTarget);
}
