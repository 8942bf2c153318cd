/*
 * Hosts an OpenGL ES 2 surface: it sets up the EGL display, config, context and window surface in
 * static fields, then drops and recreates the window surface as the game pauses, resumes and
 * resizes. The view's key, character, touch, mouse, trackball and sensor callbacks record input
 * into ring buffers, per-pointer arrays and pending fields, and each write bumps eventCounter.
 * Once per frame, swapFrame runs dispatchInput, which forwards that state to the NativeBridge game
 * object only if eventCounter has moved, then updates the game and swaps buffers. SurfaceHolder
 * callbacks use viewportWidth to choose between onInitGl, onSurfaceReady and onSurfaceSizeChanged.
 * initView must run before any surface callback, and initEgl before any resume, resize or swap.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// SurfaceView that owns the EGL context and the input queues; subclasses drive the game thread.
public abstract class GameSurfaceView extends SurfaceView implements SensorEventListener,
		SurfaceHolder.Callback {
	/**
	 * Zero means EGL is not set up. In that state surfaceChanged calls onInitGl and pauseIfRunning
	 * does nothing, and destroyEgl sets it back to zero.
	 */
	static int viewportWidth;
	static int viewportHeight;
	/**
	 * Smaller of the display's x and y dpi, scaled by surface width over view width, so it
	 * measures density in render pixels.
	 */
	static float pixelDensity;
	/**
	 * paused guards onResumeGame and onPauseGame, exitRequested turns exit and pauseIfRunning into
	 * no-ops, and destroyed lets destroyEgl run only once.
	 */
	static volatile boolean paused, exitRequested, destroyed;
	/**
	 * surfaceCreated is true between the surfaceCreated and surfaceDestroyed callbacks;
	 * fixedSizeApplied is set once onMeasure has requested a fixed buffer size.
	 */
	static boolean hasWindowFocus, surfaceCreated, fixedSizeApplied, isArcDevice;
	static int fixedWidth, fixedHeight;
	static EGLDisplay eglDisplay;
	static EGLConfig eglConfig;
	static EGLContext eglContext;
	/**
	 * Null while the window surface is released by a pause; ensureWindowSurface rebuilds it.
	 */
	static EGLSurface eglSurface;
	static EGL10 egl;
	
	
	protected SurfaceHolder surfaceHolder;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	// Ring buffer of mapped key codes; the top bit marks a release.
	final int[] eventQueue = new int[16];
	/**
	 * Ring buffer of typed characters; both indices wrap at 64 via & 0x3f, and equal indices mean
	 * empty.
	 */
	private final char[] charQueue = new char[64];
	/**
	 * Wraps at 16 via & 0xf; dispatchInput reads up to it from eventReadIndex.
	 */
	int eventWriteIndex;
	private int lastGamepadButtons;
	/**
	 * Surface-pixel coordinates indexed by pointer id masked to 0..15.
	 */
	private final int[] pointerXs = new int[16];
	private final int[] pointerYs = new int[16];
	private int eventReadIndex;
	private int charWriteIndex, charReadIndex;
	/**
	 * Bumped by every input callback; dispatchInput compares it with lastEventCounter to skip
	 * frames with no new input.
	 */
	int eventCounter;
	/**
	 * Surface size divided by view size, so multiplying a view coordinate gives a surface pixel.
	 */
	float scaleX, scaleY;
	/**
	 * NativeBridge.currentOwner captured at touch down; a release only counts as a click if the
	 * owner is still the same.
	 */
	int touchOwner = -1;
	/**
	 * eventCounter value stamped by queuePointer; onPointer fires only if it is newer than the
	 * counter seen at the previous dispatch.
	 */
	private int pendingEventCounter;
	private int pendingPointerX, pendingPointerY, pendingMetaState;
	private int lastEventCounter;
	/**
	 * Mask last passed to onTouches, handed back as the "previous" mask on the next call.
	 */
	private int lastPointerMask;
	// One bit per pointer id that is currently down.
	private volatile int pointerMask;
	/**
	 * Accumulated mouse drag, negated, in surface pixels; cleared after onScroll.
	 */
	float scrollDeltaX, scrollDeltaY;
	/**
	 * pendingTouchXY packs a click as y in the high 16 bits and x in the low 16, with zero meaning
	 * no click; activePointer is the id that started the current touch.
	 */
	int pendingTouchXY, activePointer;
	protected int surfaceWidth, surfaceHeight;
	int reserved;
	private float trackballDx, trackballDy, lastTrackballDx, lastTrackballDy;
	/**
	 * sendAxes scales these by 65536 before applying dead zones.
	 */
	float leftStickX, leftStickY, rightStickX, rightStickY, leftTrigger, rightTrigger;
	/**
	 * changedAxesMask holds the OR of the last axis values sent; while it is nonzero sendAxes
	 * keeps sending, so a stick coming back to rest produces one all-zero update.
	 */
	int gamepadButtons, changedAxesMask;
	/**
	 * Slots 0 to 5 hold left stick, right stick and the two triggers, sent as one array.
	 */
	private final int[] axisValues = new int[8];

	public GameSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Maps an Android key to the engine code, or -1 if there is none. Switch keys return fixed
	 * codes without modifier bits, and several keys share code 7. All results leave the top bit
	 * clear so a release flag can be ORed in.
	 */
	private static int mapKeyCode(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: return 2;
			case KeyEvent.KEYCODE_DPAD_UP: return 3;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 4;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 5;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 6;
			case KeyEvent.KEYCODE_DPAD_CENTER: return 7;
			case KeyEvent.KEYCODE_TAB: return 65545;
			case KeyEvent.KEYCODE_ENTER: return 7;
			case KeyEvent.KEYCODE_DEL: return 65544;
			case KeyEvent.KEYCODE_MENU: return 1;
			// Also sets bit 8 in ArrayUtils.pendingFlags, on both press and release, because
			// onKeyDown and onKeyUp both call this method.
			case KeyEvent.KEYCODE_BUTTON_A: setGamepadFlag(); return 8;
			case KeyEvent.KEYCODE_BUTTON_B: return 9;
			case KeyEvent.KEYCODE_BUTTON_X: return 10;
			case KeyEvent.KEYCODE_BUTTON_Y: return 11;
			case KeyEvent.KEYCODE_BUTTON_L1: return 14;
			case KeyEvent.KEYCODE_BUTTON_R1: return 15;
			case KeyEvent.KEYCODE_BUTTON_THUMBL: return 12;
			case KeyEvent.KEYCODE_BUTTON_THUMBR: return 13;
			case KeyEvent.KEYCODE_BUTTON_START: return 1;
			case KeyEvent.KEYCODE_BUTTON_SELECT: return 7;
			case KeyEvent.KEYCODE_FORWARD_DEL: return 65663;
		}

		int metaState = event.getMetaState();
		// Shift and ctrl become bits 0x20000 and 0x40000, applied only to the keys below.
		int flag_shift = ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) == 0) ? 0 : 0x20000;
		int flag_ctrl = ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) == 0) ? 0 : 0x40000;

		if (keyCode == KeyEvent.KEYCODE_SPACE) return 0x10020 | flag_shift | flag_ctrl;	
		if (keyCode == KeyEvent.KEYCODE_CLEAR) return 0x1007f | flag_shift | flag_ctrl;
		if (keyCode == KeyEvent.KEYCODE_DEL) return 0x10008 | flag_shift | flag_ctrl;			
		// Addition binds tighter than |, so flags are ORed onto the sum; ctrl+C gives 65601 + 2 =
		// 65603, then 65603 | 0x40000 = 327747.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return 65601 + (keyCode - KeyEvent.KEYCODE_A) | flag_shift | flag_ctrl;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return 65584 + (keyCode - KeyEvent.KEYCODE_0) | flag_shift | flag_ctrl;

		return -1;
	}

	/**
	 * Reuses out as scratch space and returns defaultValue when the query fails.
	 */
	private static int getConfigAttrib(int[] out, EGLConfig config, int attrib, int defaultValue) {
		return egl.eglGetConfigAttrib(eglDisplay, config, attrib, out) ? out[0] : defaultValue;
	}

	private static EGLConfig chooseConfig(EGLConfig[] configs) {
		// On API levels below Gingerbread and on the listed device models, the first config is
		// used without checking attributes.
		if (SDK.apiLevel < Build.VERSION_CODES.GINGERBREAD || "X10i".equals(Build.MODEL) || "R800x".equals(Build.MODEL) || "Droid".equals(Build.MODEL) || "Milestone".equals(Build.MODEL) || "MB525".equals(Build.MODEL) || "ME525".equals(Build.MODEL) || "NOOKcolor".equals(Build.MODEL) || "BNRV200".equals(Build.MODEL)) {
			return configs[0];
		}
		int[] out = new int[1];
		// first non-slow window config with 8 bits of red
		for (int i = 0, n = configs.length; i < n; i++) {
			EGLConfig config = configs[i];
			if (getConfigAttrib(out, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE) != EGL10.EGL_SLOW_CONFIG) {
				if ((getConfigAttrib(out, config, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) != 0) {
					if (getConfigAttrib(out, config, EGL10.EGL_RED_SIZE, 0) == 8) {
						return config;
					}
				}
			}
		}
		// Falls back to the first config when none pass all three checks.
		return configs[0];
	}

	/**
	 * Asks for configs renderable with OpenGL ES 2.
	 */
	private EGLConfig[] getEGLConfigs() {
		// The first call only counts matches; the second call fills an
		// array of that size.
		final int[] configSpec = {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
		int[] count = new int[1];
		egl.eglChooseConfig(eglDisplay, configSpec, null, 0, count);

		// No matching config is fatal, because initEgl cannot create a context without one.
		if (count[0] <= 0) {
			throw new RuntimeException("no EGL config found");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(eglDisplay, configSpec, configs, count[0], count);
		return configs;
	}

	/** Destroys any existing context and surface and recreates both from the first config. */
	private void recreateContext(EGLConfig[] configs, int[] glAttr) {
		if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
			egl.eglDestroyContext(eglDisplay, eglContext);
		}
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		// Uses configs[0], replacing the config chooseConfig picked.
		eglConfig = configs[0];		
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, glAttr);
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
	}
	
	
	/**
	 * Unbinds before destroying. Nulling eglSurface tells ensureWindowSurface to rebuild it, and a
	 * second call does nothing.
	 */
	private static void destroyWindowSurface() {
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
	}
	
	/**
	 * Needs eglConfig and eglContext from initEgl; the viewport is set again because the new
	 * surface is freshly bound.
	 */
	private void ensureWindowSurface() {
		if (eglSurface == null) {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);
			egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			applyViewport();
		}
	}	
	
	private static void applyViewport() {
		GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
	}

	/**
	 * sensorListening stops a second registration; onPauseGame clears it when it unregisters.
	 */
	private void registerSensors() {
		if (sensorListening) {
			return;
		}
		sensorListening = true;
		sensorTicks = 0;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	private static void setGamepadFlag() {
		ArrayUtils.pendingFlags |= 8;
	}

	/**
	 * Runs only when the buttons changed or the last send was nonzero. Example: leftStickX 0.2
	 * becomes 13107, which is under 16000, so the stick is zeroed; a trigger at 0.05 becomes 3276,
	 * which is under 5000, so it is zeroed too.
	 */
	private final void sendAxes() {
		if (lastGamepadButtons != gamepadButtons || changedAxesMask != 0) {
			lastGamepadButtons = gamepadButtons;
			int a1x = (int) (leftStickX * 65536), a1y = (int) (leftStickY * 65536);
			int a2x = (int) (rightStickX * 65536), a2y = (int) (rightStickY * 65536);
			int a3x = (int) (leftTrigger * 65536), a3y = (int) (rightTrigger * 65536);

			// dead zones
			if (Math.max(Math.abs(a1x), Math.abs(a1y)) < 16000) {
				a1x = 0;
				a1y = 0;
			}
			if (Math.max(Math.abs(a2x), Math.abs(a2y)) < 16000) {
				a2x = 0;
				a2y = 0;
			}

			a3x = (a3x < 5000) ? 0 : a3x;
			a3y = (a3y < 5000) ? 0 : a3y;

			int axes = a1x | a1y | a2x | a2y | a3x | a3y;
			// Sends if the current or previous values are nonzero, so the change back to rest is
			// also reported.
			if ((changedAxesMask | axes) != 0) {
				changedAxesMask = axes;
				axisValues[0] = a1x;
				axisValues[1] = a1y;

				axisValues[2] = a2x;
				axisValues[3] = a2y;

				axisValues[4] = a3x;
				axisValues[5] = a3y;

				game.input.setAxisValues(axisValues);
			}
		}
	}

	/**
	 * Registers this view as ArrayUtils.gameView, takes the game from ArrayUtils.nativeBridge, and
	 * hooks the surface callbacks. Sensors are looked up here but registered only later, by
	 * onResumeGame.
	 */
	protected final void initView() {
		ArrayUtils.gameView = this;
		game = ArrayUtils.nativeBridge;

		setKeepScreenOn(true);
		SDK.compat.updateSystemUi(this, true);

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// Older API levels get a 16-bit RGB_565 buffer.
		if (SDK.apiLevel < Build.VERSION_CODES.GINGERBREAD) {
			surfaceHolder.setFormat(PixelFormat.RGB_565);
		}
		display = ArrayUtils.activity.getWindowManager().getDefaultDisplay();
		sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorSeq = 0;
		sensorTicks = 0;
		displayFlagA = 1; displayFlagB = 0; displayFlagC = 0; displayFlagD = 1;

		isArcDevice = ArrayUtils.activity.getPackageManager().hasSystemFeature(ARC_FEATURE);
		

		setFocusable(true);

		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	/**
	 * Folds shift and ctrl into the same bits mapKeyCode uses, and stamps the pointer with a fresh
	 * eventCounter so dispatchInput sees it as new.
	 */
	final void queuePointer(int x, int y, int buttonState, int metaState) {
		int meta = buttonState;
		int modifiers = ((metaState & KeyEvent.META_SHIFT_ON) == 0) ? 0 : 0x20000;
		meta = meta | modifiers | (((metaState & KeyEvent.META_CTRL_ON) == 0) ? 0 : 0x40000);
		
		pendingPointerX = x;
		pendingPointerY = y;
		pendingMetaState = meta;
		pendingEventCounter = ++eventCounter;
	}

	public void requestExit() {
		exitRequested = true;
	}

	/**
	 * Runs surfaceChanged again with the stored size, which takes the onSurfaceReady path while
	 * paused.
	 */
	public final void resizeIfReady() {
		if (paused && surfaceCreated) {
			surfaceChanged(surfaceHolder, PixelFormat.UNKNOWN, surfaceWidth, surfaceHeight);
		}
	}
	
	/**
	 * Calls onSurfaceLost only when GL is set up, the game is running and no exit has been
	 * requested.
	 */
	public final void pauseIfRunning() {
		if (surfaceCreated && viewportWidth != 0 && !paused && !exitRequested) {
			onSurfaceLost();
		}
	}	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			return onKeyDown(event.getKeyCode(), event);
		case KeyEvent.ACTION_UP:
			return onKeyUp(event.getKeyCode(), event);
		case KeyEvent.ACTION_MULTIPLE:
				String chars = event.getCharacters();
				// At most 64 characters are taken, matching the queue size; the index wraps at 64.
				// A repeated key carries no characters.
				for (int i = 0, n = chars == null ? 0 : Math.min(chars.length(), charQueue.length); i < n; i++) {
					charQueue[charWriteIndex] = chars.charAt(i);
					charWriteIndex = charWriteIndex + 1 & 0x3f;
				}
				eventCounter++;
				break;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		int source = event.getSource();
		
		if (source == InputDevice.SOURCE_MOUSE) {
			if (event.getPointerCount() == 1) {
				int action = event.getAction();
				// Mouse coordinates are scaled but not offset by the margins.
				int n = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				float tx = event.getX(n), ty = event.getY(n);
				int x = (int) (tx * scaleX + 0.5f);
				int y = (int) (ty * scaleY + 0.5f);				
				int actionMasked = action & MotionEvent.ACTION_MASK;
				switch (actionMasked) {
				case MotionEvent.ACTION_MOVE:
					// Negated drag: moving from x 100 to 130 subtracts 30 from scrollDeltaX.
					scrollDeltaX -= x - touchStartX;
					scrollDeltaY -= y - touchStartY;
					touchStartX = x;
					touchStartY = y;					
					break;
				case MotionEvent.ACTION_DOWN:
					activePointer = 0;
					touchOwner = NativeBridge.currentOwner;
					touchStartX = x;
					touchStartY = y;							
					break;
				case MotionEvent.ACTION_UP:
					// A click needs the same owner as at press time and a press that began as
					// pointer 0.
					if (touchOwner == NativeBridge.currentOwner && activePointer == 0) {
						pendingTouchXY = (y << 16) | x;
					}
					break;
				}
				eventCounter++;
			}
			return true;
		}
		
		int action = event.getAction();
		int actionMasked = action & MotionEvent.ACTION_MASK;
		
		boolean finish = actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL;		
		// A move rebuilds the whole mask from the pointers present in the event.
		if (actionMasked == MotionEvent.ACTION_MOVE) {
			int mask = 0;
			for (int i = 0, n = event.getPointerCount(); i < n; i++) {
				float x = event.getX(i), y = event.getY(i);
				x = Math.max(x - marginLeft, 0.0f);
				y = Math.max(y - marginTop, 0.0f);

				// Masking keeps ids inside the 16-entry arrays and the 32-bit mask; ids 16 apart
				// share a slot.
				int pid = event.getPointerId(i) & 0xf;
				pointerXs[pid] = (int) (x * scaleX + 0.5f);
				pointerYs[pid] = (int) (y * scaleY + 0.5f);
				mask |= 1 << pid;
			}
			pointerMask = mask;
		} else {
			int n = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			
			float x = event.getX(n), y = event.getY(n);
			x = Math.max(x - marginLeft, 0.0f);
			y = Math.max(y - marginTop, 0.0f);
			int pid = event.getPointerId(n) & 0xf;
			
			int xx = pointerXs[pid] = (int) (x * scaleX + 0.5f);
			int yy = pointerYs[pid] = (int) (y * scaleY + 0.5f);
			
			// bit is 1 for DOWN / POINTER_DOWN, 0 for UP / POINTER_UP / CANCEL
			int isHold = ((actionMasked >> 2) ^ actionMasked) ^ 1;
			// Sets or clears this pointer's bit and keeps the others, unless UP or CANCEL clears
			// them all. Example: mask 3 (ids 0 and 1 down) with POINTER_UP for id 1 gives (0 << 1)
			// | (~2 & 3) = 1.
			pointerMask = ((isHold & 1) << pid) | ((finish ? 0 : ~(1 << pid)) & pointerMask);
			
			int owner = NativeBridge.currentOwner;
			// ACTION_DOWN is the first finger; ACTION_UP is the last finger lifting, and it clicks
			// only if that finger is the one that started the touch.
			if (actionMasked == MotionEvent.ACTION_DOWN) {				
				activePointer = pid;
				touchOwner = owner;
				touchStartX = xx;
				touchStartY = yy;								
			} else if (actionMasked == MotionEvent.ACTION_UP) {
				if (touchOwner == owner && activePointer == pid) {				
					pendingTouchXY = (yy << 16) | xx;
				}
			}					
		}
		eventCounter++;
		return true;
	}

	/**
	 * System feature checked in initView to set isArcDevice.
	 */
	private static final String ARC_FEATURE = "org.chromium.arc.device_management";
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				eventQueue[eventWriteIndex] = 7;
				eventWriteIndex = eventWriteIndex + 1 & 0xf;
				break;
			case MotionEvent.ACTION_UP:					
				eventQueue[eventWriteIndex] = (7 | 0x80000000);
				eventWriteIndex = eventWriteIndex + 1 & 0xf;
				break;
			case MotionEvent.ACTION_MOVE:
				trackballDx += event.getX();
				trackballDy += event.getY();
				break;
		}		
		eventCounter++;
		return true;	
	}

	/**
	 * Once an exit has been requested, further calls do nothing.
	 */
	public final void exit() {
		if (exitRequested) {
			return;
		}
		onExit();
	}

	/**
	 * Needs surfaceWidth from surfaceChanged and surfaceHolder from initView. It sets up EGL, then
	 * starts ArrayUtils, PlatformBridge and the game, then does the first resume.
	 */
	protected final void initEgl() {
		viewportWidth = surfaceWidth;
		viewportHeight = surfaceHeight;

		DisplayMetrics m = new DisplayMetrics();
		display.getMetrics(m);
		// Example: 320 dpi, a 1280-wide surface and a 2560-wide view give 160.
		pixelDensity = Math.min(m.xdpi, m.ydpi) * surfaceWidth / getWidth();

		egl = (EGL10)EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);		
	
		EGLConfig[] configs = getEGLConfigs();
		eglConfig = chooseConfig(configs);
		// EGL_CONTEXT_CLIENT_VERSION 2
		int[] glAttr = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, glAttr);

		boolean ok = eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT;
		// The && chain creates the window surface only if the context exists and stores it in
		// eglSurface as it goes.
		boolean valid = ok && (eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null)) != null && eglSurface != EGL10.EGL_NO_SURFACE;
		if (valid) {
			boolean current = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			if (current == false) {
				// If binding fails, context and surface are rebuilt from the first config.
				recreateContext(configs, glAttr);
			}
			applyViewport();

			eglContext.getGL();
		} else {
			recreateContext(configs, glAttr);
		}

		ArrayUtils.init();
		PlatformBridge.start();
		game.start();
		// paused is set here so that onResumeGame passes its guard and performs the first
		// resume.
		paused = true;
		onResumeGame();
		
	}

	/**
	 * Sensors come back only if they were listening at pause time. The window surface exists
	 * before PlatformBridge and the game resume.
	 */
	protected final void onResumeGame() {
		if (paused == false) {
			return;
		}

		if (resumeSensorsPending) {
			resumeSensorsPending = false;
			registerSensors();
		}

		ensureWindowSurface();
		PlatformBridge.resume();
		// From here until the next pause, paused stays false.
		paused = false;
		game.resume();
	}
	
	protected final void onPauseGame() {
		// Setting paused first makes a second call return here.
		if (paused == true) {
			return;
		}

		paused = true;
		// The shared state switches to AppConfig.pausedState before game.pause runs.
		NativeBridge.state = AppConfig.pausedState;
		game.pause();

		// Remembers listening so onResumeGame registers again.
		if (sensorListening) {
			resumeSensorsPending = true;
			if (sensorListening) {
				sensorListening = false;
				sensorManager.unregisterListener(this);
			}
		}
		
		// The game is paused before the window surface is released.
		destroyWindowSurface();
		PlatformBridge.pause();
	}	
	
	/**
	 * Runs once. Pausing first usually releases the surface already. Setting viewportWidth back to
	 * zero makes a later surfaceChanged call onInitGl again.
	 */
	protected final void destroyEgl() {
		if (destroyed) {		
			return;
		}
		destroyed = true;

		onPauseGame();
		
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroyContext(eglDisplay, eglContext);
		if (eglSurface != null) {
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}
		egl.eglTerminate(eglDisplay);

		viewportWidth = 0;
		eglSurface = null;
		eglContext = null;
		eglDisplay = null;
		
		PlatformBridge.shutdown();
	}
	
	/**
	 * Takes the new surface size as the viewport and recomputes input scale. It rebuilds the
	 * window surface even while paused, then tells the game.
	 */
	protected final void onSurfaceSize() {
		viewportWidth = surfaceWidth;
		viewportHeight = surfaceHeight;

		int viewW = getWidth(), viewH = getHeight();
		scaleX = (float) surfaceWidth / viewW;
		scaleY = (float) surfaceHeight / viewH;
	
		destroyWindowSurface();
		ensureWindowSurface();
		game.resize(viewportWidth, viewportHeight);
	}
	
	/**
	 * Default resize handler; subclasses may override it.
	 */
	protected void onSurfaceSizeChanged() {
		onSurfaceSize();
	}
	
	/**
	 * Called by surfaceChanged while viewportWidth is zero.
	 */
	protected abstract void onInitGl();
	
	/**
	 * Called by exit unless an exit was already requested, and by surfaceChanged on context loss.
	 */
	protected abstract void onExit();
	
	/**
	 * Called by pauseIfRunning while the game runs.
	 */
	protected abstract void onSurfaceLost();
	
	/**
	 * Called by surfaceChanged while paused and already set up.
	 */
	protected abstract void onSurfaceReady();
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		ArrayUtils.onConfigChanged(newConfig);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		int unicodeChar = event.getUnicodeChar();
		if (unicodeChar != 0) { 
			eventCounter++;
			charQueue[charWriteIndex] = (char)unicodeChar;
			charWriteIndex = charWriteIndex + 1 & 0x3f;
		}

		if (event.getRepeatCount() > 0) {
			return true;
		}

		int key = mapKeyCode(keyCode, event);
		if (key == -1) return false;

		eventCounter++;
		eventQueue[eventWriteIndex] = key;	
		eventWriteIndex = eventWriteIndex + 1 & 0xf;

		return true;
	}		

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = mapKeyCode(keyCode, event);
		if (key == -1) return false;
		eventCounter++;

		eventQueue[eventWriteIndex] = (key | 0x80000000);		
		eventWriteIndex = eventWriteIndex + 1 & 0xf;

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		int hMode = View.MeasureSpec.getMode(heightMeasureSpec);

		if (wMode == View.MeasureSpec.UNSPECIFIED) {
			w = 1280;
		}
		if (hMode == View.MeasureSpec.UNSPECIFIED) {
			h = 720;
		}
		
		// on large screens pick a fixed render resolution
		int fixedSize = 0;
		if (SDK.apiLevel > Build.VERSION_CODES.GINGERBREAD) {
			DisplayMetrics metrics = new DisplayMetrics();			
			display.getMetrics(metrics);

			int x_res = Math.max(w, h), y_res = Math.min(w, h);
			if (x_res >= 1196 && y_res >= 720) {
				float dpi = Math.min(metrics.xdpi, metrics.ydpi);
				
				ResolutionPicker picker = new ResolutionPicker();
				picker.load(Manifest.resolutions);
				if (picker.fits(x_res, y_res, dpi) == false) {
					if (AppConfig.defaultTo720p) {
						fixedWidth = 1280;
						fixedHeight = 720;					
						fixedSize = 1;
					}
				} else {
					fixedWidth = picker.getWidth();
					fixedHeight = picker.getHeight();
					fixedSize = 1;
				}
			}
		}
		
		if (fixedSize != 0) {
			
			fixedSizeApplied = true;

			surfaceHolder.setFixedSize(fixedWidth, fixedHeight);
		
		} else {
			surfaceHolder.setSizeFromLayout();
		}
		
		// The result is always landscape: a 720 by 1280 spec measures as 1280 by 720.
		int width = Math.max(w, h);
		int height = Math.min(w, h);
		setMeasuredDimension(width, height);
	}
	
	private int sensorEventCount, sensorSeq, sensorTicks;
	private float sensorX, sensorY, sensorZ;
	private boolean sensorListening, resumeSensorsPending;
	private int displayFlagA, displayFlagB, displayFlagC, displayFlagD;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Keeps only the latest accelerometer sample.
		float[] values = event.values;
		sensorEventCount++;
		
		sensorX = values[0];
		sensorY = values[1];
		sensorZ = values[2];
		eventCounter++;
	}	
		
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		// Uses the new view size with the last known surface size; surfaceChanged recomputes the
		// scale once the surface changes.
		scaleX = (float) surfaceWidth / w;
		scaleY = (float) surfaceHeight / h;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
		if (hasFocus) {
			SDK.compat.updateSystemUi(this, false);
		}
	}

	/**
	 * Per-frame order: platform update, flush, input, game update, end of input frame, buffer
	 * swap. A 20 ms frame leaves 13, so it sleeps 12 ms; at 32 ms or more it does not sleep.
	 */
	protected final void swapFrame() {
		long startFrame = System.currentTimeMillis();

		PlatformBridge.instance.update();
		ArrayUtils.flush();
		dispatchInput();
		game.update();
		game.input.endFrame();
		egl.eglSwapBuffers(eglDisplay, eglSurface);

		// aim for roughly 30 frames per second
		int frameTime = 33 - (int) (System.currentTimeMillis() - startFrame);
		if (frameTime > 1) {
			SystemClock.sleep(frameTime - 1);
		}
	}

	/**
	 * sendAxes runs on every call; the rest waits for a new eventCounter. Touches take priority,
	 * and a queued mouse pointer goes out only when no finger is down now or was down at the last
	 * dispatch.
	 */
	protected final void dispatchInput() {
		sendAxes();

		if (eventCounter == lastEventCounter) {
			return;
		}
		int previousCounter = lastEventCounter;
		lastEventCounter = eventCounter;

		int pointers = pointerMask;
		int previous = lastPointerMask;

		if ((previous | pointers) != 0) {
			game.onTouches(previous, pointers, pointerXs, pointerYs);
			lastPointerMask = pointers;
		} else if (pendingEventCounter > previousCounter) {
			game.onPointer(pendingPointerX, pendingPointerY, pendingMetaState);				
		}

		int clickXY = pendingTouchXY;
		if (clickXY != 0) {
			pendingTouchXY = 0;
			int clickX = clickXY & 0xffff;
			// y comes back from the high 16 bits and x from the low 16.
			int clickY = clickXY >> 16;
			game.onClick(clickX, clickY);		
		}

		if (scrollDeltaX != 0 || scrollDeltaY != 0) {
			// Fractions are dropped when the deltas are sent.
			int scrollX = (int) scrollDeltaX;
			int scrollY = (int) scrollDeltaY;
			scrollDeltaY = scrollDeltaX = 0;
			game.onScroll(scrollX, scrollY);
		}

		int head = eventWriteIndex;
		int tail = eventReadIndex;
		if (tail != head) {
			while (tail != head) {
				int key = eventQueue[tail];
				tail = tail + 1 & 0xf;
				// Presses are positive; releases carry the top bit and arrive negative.
				if (key > 0) {
					game.onKeyDown(key);
				} else {
					game.onKeyUp(key & 0x7fffffff);
				}
			}
			eventReadIndex = tail;
		}

		
		head = charWriteIndex;
		tail = charReadIndex;
		if (tail != head) {
			while (tail != head) {
				char ch = charQueue[tail];
				tail = tail + 1 & 0x3f;
				game.onChar(ch);
			}
			charReadIndex = tail;
		}

		float tdx = trackballDx, tdy = trackballDy;
		float ddx = tdx - lastTrackballDx, ddy = tdy - lastTrackballDy;
		if (ddx != 0 || ddy != 0) {
			lastTrackballDx = tdx;
			lastTrackballDy = tdy;
		}		
	}

	Display display;
	/**
	 * Game bridge taken from ArrayUtils in initView; every dispatch and lifecycle call goes
	 * through it.
	 */
	protected NativeBridge game;

	/**
	 * Overscan margins in view pixels, removed from touch coordinates.
	 */
	int marginLeft, marginTop;
	private int touchStartX, touchStartY;
	
	/**
	 * Runs on the UI thread because it changes layout params, which must be MarginLayoutParams.
	 * Example: a 1920 by 1080 display gets margins of 96 at the sides and 54 at top and bottom.
	 */
	public void setOverscan(final boolean overscan) {
		ArrayUtils.activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				int newMarginY = 0, newMarginX = 0;

				// 5% margin on each side when overscan is on
				if (overscan) {
					Point p = new Point();
					display.getSize(p);
					newMarginY = ((p.y * 5) / 100);
					newMarginX = ((p.x * 5) / 100);
				}
				marginTop = newMarginY; 
				marginLeft = newMarginX;
				
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)getLayoutParams();
				
				
				margins.setMargins(newMarginX, newMarginY, newMarginX, newMarginY);
				setLayoutParams(margins);
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;

		int viewW = getWidth(), viewH = getHeight();
		scaleX = (float) surfaceWidth / viewW;
		scaleY = (float) surfaceHeight / viewH;

		if (!AppConfig.ready) {
			return;
		}
		// eglGetError also clears the error it returns.
		if (egl != null && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
			exitRequested = true;
			onExit();
		} else if (viewportWidth == 0) {
			onInitGl();
		} else {
			if (paused) {
				onSurfaceReady();
			}

			if (viewportWidth != surfaceWidth || viewportHeight != surfaceHeight) {
				onSurfaceSizeChanged();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// pauseIfRunning and resizeIfReady check this flag.
		surfaceCreated = true;
	}	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Must run before surfaceCreated is cleared, because pauseIfRunning checks it.
		pauseIfRunning();
		surfaceCreated = false;
	}
}
