/*
 * Answers each EGL10 call without native code. The display and the config are shared single
 * objects, contexts and surfaces are fresh objects, and the only state kept is the current context
 * and draw surface.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Host stand-in for Android's native EGL (com.google.android.gles_jni.EGLImpl): a plain EGL10
 * with one display and one ES 2 window config. Contexts and surfaces are plain objects; GL calls
 * themselves go through Robolectric's GLES20 shadow, so nothing here holds pixels.
 */
final class HostEgl implements EGL10 {

    static final class Context extends EGLContext {
        @Override
        public GL getGL() {
            return null;
        }
    }

    private final EGLDisplay display = new EGLDisplay() {
    };
    private final EGLConfig config = new EGLConfig() {
    };
    private int error = EGL_SUCCESS;
    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL_NO_SURFACE;

    private boolean fail(int code) {
        error = code;
        return false;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        // attrib_list is ignored here, unlike EGL, which filters configs by it. Every request
        // yields the one config.
        int n = configs == null ? 1 : Math.min(1, config_size);
        if (configs != null && n > 0) {
            configs[0] = config;
        }
        if (num_config != null) {
            num_config[0] = n;
        }
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
        return new Context();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return new EGLSurface() {
        };
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
        return new EGLSurface() {
        };
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
        return new EGLSurface() {
        };
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (currentContext == context) {
            currentContext = EGL_NO_CONTEXT;
        }
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (currentDraw == surface) {
            currentDraw = EGL_NO_SURFACE;
        }
        return true;
    }

    /** The one config: RGBA 8888, window surfaces, ES 2 (renderable type bit 4), no caveat. */
    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL_RED_SIZE:
            case EGL_GREEN_SIZE:
            case EGL_BLUE_SIZE:
            case EGL_ALPHA_SIZE:
                value[0] = 8;
                return true;
            case EGL_CONFIG_CAVEAT:
                value[0] = EGL_NONE;
                return true;
            case EGL_SURFACE_TYPE:
                value[0] = EGL_WINDOW_BIT;
                return true;
            case EGL_RENDERABLE_TYPE:
                value[0] = 4;
                return true;
            default:
                return fail(EGL_BAD_ATTRIBUTE);
        }
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
        return eglChooseConfig(display, null, configs, config_size, num_config);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return currentContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        // readdraw is ignored, unlike EGL, which returns the read surface for EGL_READ; this
        // always gives the draw surface.
        return currentDraw;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object native_display) {
        return display;
    }

    /** Returns the last error and resets it, as EGL does. */
    @Override
    public int eglGetError() {
        int e = error;
        error = EGL_SUCCESS;
        return e;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentContext = context;
        currentDraw = draw;
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return fail(EGL_BAD_ATTRIBUTE);
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        switch (name) {
            case EGL_VENDOR:
                return "Robolectric host";
            case EGL_VERSION:
                return "1.4";
            default:
                return "";
        }
    }

    /**
     * Fails for every attribute, where EGL answers EGL_WIDTH and EGL_HEIGHT for a valid surface.
     */
    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return fail(EGL_BAD_ATTRIBUTE);
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        currentContext = EGL_NO_CONTEXT;
        currentDraw = EGL_NO_SURFACE;
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
