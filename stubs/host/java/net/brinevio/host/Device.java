package net.brinevio.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mojo.Activity;
import mojo.ArrayUtils;
import mojo.GameSurfaceView;
import mojo.GlRenderer;
import mojo.NativeBridge;
import mojo.TextBlock;
import mojo.ui.ProgressBar;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;
import net.brinevio.defense.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in: the device around the app. Starts MainActivity under Robolectric as Android
 * would (lifecycle, a 1280x720 surface, the program's own game thread), delivers input as real
 * MotionEvents and KeyEvents, and tells what the screen shows. The launcher and the job tests run
 * on it; they extend this class for its Robolectric set-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", instrumentedPackages = "mojo.",
        shadows = {Device.TextShadow.class, Device.RendererShadow.class})
public abstract class Device {
    /** Texts drawn, with the frame and position they were drawn at. */
    static final List<String[]> drawn = new ArrayList<>();
    static final Map<Object, String> texts = new WeakHashMap<>();
    static float lastX, lastY;

    private static GameSurfaceView view;
    private static ActivityController<MainActivity> controller;

    /** Starts the program and lets its first frame run. */
    public static void start() throws InterruptedException {
        synchronized (drawn) {
            drawn.clear();
        }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today's date
        // the billing service's stand-in, installed before the program starts
        BillingStandIn store = BillingStandIn.install(RuntimeEnvironment.getApplication());
        for (String sku : new String[] {"unlock_all", "module_laser", "module_missile", "module_cryo", "module_artillery"}) {
            store.definePrice("net.brinevio.defense." + sku, sku.equals("unlock_all") ? "$4.99" : "$1.99");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = ArrayUtils.gameView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 1280, 720);
        waitFrames(1);
    }

    /** Sets the device setting feature n before the start (see mojo.ArrayUtils.hasFeature). */
    public static void feature(int n, boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("feature" + n, on).commit();
    }

    /** Ends the program as Android would, and waits until its game thread has ended. */
    public static void stop() throws InterruptedException {
        controller.pause().stop().destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("GameThread".equals(t.getName())) {
                t.join(5000);
            }
        }
    }

    /** Thrown by waitFrames once the program has ended itself (its activity finishes). */
    public static class Ended extends IllegalStateException {
        Ended() {
            super("the program ended itself");
        }
    }

    /** Runs frames until the current screen is of the given class, at most limit frames. */
    public static Activity waitFor(Class<?> screen, int limit) throws InterruptedException {
        waitUntil(() -> screen.isInstance(NativeBridge.app.screen), limit);
        return NativeBridge.app.screen;
    }

    /** Runs frames until done holds, at most limit frames; returns whether it holds. */
    public static boolean waitUntil(BooleanSupplier done, int limit) throws InterruptedException {
        for (int k = 0; k < limit && !done.getAsBoolean(); k++) {
            waitFrames(1);
        }
        return done.getAsBoolean();
    }

    /** The texts drawn in the last whole frame. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (String[] t : lastFrame()) {
            out.add(t[3]);
        }
        return out;
    }

    /** The texts drawn in the last whole frame, each with its frame and position. */
    private static List<String[]> lastFrame() {
        List<String[]> out = new ArrayList<>();
        int frame = NativeBridge.frame - 1;
        synchronized (drawn) {
            for (String[] t : drawn) {
                if (Integer.parseInt(t[0]) == frame) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public static void waitFrames(int n) throws InterruptedException {
        int end = NativeBridge.frame + n;
        long deadline = System.currentTimeMillis() + 10000 + n * 100L;
        while (NativeBridge.frame < end && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ArrayUtils.activity.isFinishing()) {
                throw new Ended();
            }
            Thread.sleep(5);
        }
        if (NativeBridge.frame < end) {
            throw new IllegalStateException("the game thread stopped at frame " + NativeBridge.frame);
        }
    }

    protected static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void tap(int x, int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFrames(2);
    }

    public static void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        waitFrames(2);
        for (int k = 1; k <= 8; k++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 8, y1 + (y2 - y1) * k / 8);
            waitFrames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        waitFrames(2);
    }

    /**
     * A drag whose finger lifts in the frame right after its last move, so the map coasts on:
     * each touch is put in place in a frame of its own.
     */
    public static void fling(int x1, int y1, int x2, int y2) throws InterruptedException {
        Runnable[] touches = new Runnable[10];
        touches[0] = input(MotionEvent.ACTION_DOWN, x1, y1);
        for (int k = 1; k <= 8; k++) {
            touches[k] = input(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 8, y1 + (y2 - y1) * k / 8);
        }
        touches[9] = input(MotionEvent.ACTION_UP, x2, y2);
        frames(touches);
        waitFrames(2);
    }

    /** A touch to put in place in a frame of its own. */
    protected static Runnable input(int action, int x, int y) {
        return () -> touch(action, x, y);
    }

    /**
     * Puts each input (null: none) in place in a frame of its own, in frames in a row: the game
     * thread runs the tasks queued for it just before it reads the input, and a task that it
     * queues then waits for the next frame.
     */
    protected static void frames(Runnable... inputs) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ArrayUtils.runLater(new Runnable() {
            int next;

            @Override
            public void run() {
                if (next == inputs.length) {
                    done.countDown();
                    return;
                }
                if (inputs[next] != null) {
                    inputs[next].run();
                }
                next++;
                ArrayUtils.runLater(this);
            }
        });
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            waitFrames(1);
        }
    }

    /** A gamepad's sticks (each axis -1..1), as Android reports them to the game view; 0 0 0 0 lets go. */
    public static void stick(float leftX, float leftY, float rightX, float rightY) throws InterruptedException {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, leftX);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, leftY);
        coords[0].setAxisValue(MotionEvent.AXIS_Z, rightX);
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, rightY);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        view.dispatchGenericMotionEvent(e);
        e.recycle();
        waitFrames(2);
    }

    public static void key(String name) throws InterruptedException {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFrames(2);
    }

    public static void show() throws Exception {
        NativeBridge app = NativeBridge.app;
        System.out.println("== screen " + name(app.screen) + (app.dialog != null ? " dialog " + name(app.dialog) : ""));
        for (String[] t : lastFrame()) {
            System.out.println("text \"" + t[3] + "\" at " + t[1] + "," + t[2]);
        }
        for (Activity a : new Activity[] {app.screen, app.dialog}) {
            if (a != null) {
                buttons(a);
                hud(a);
            }
        }
    }

    /** In a level: the HUD values (kept XOR-masked by the game), phase, state, selected tile and the view's scroll. */
    private static void hud(Activity a) throws Exception {
        if (!a.getClass().getName().equals("app.game.GameActivity")) {
            return;
        }
        Object level = get(a, "level");
        int width = (Integer) get(level, "width");
        int tile = (Integer) get(a, "selectedTile");
        System.out.println("hud score " + masked(a, "score") + " lives " + masked(a, "lives")
                + " gold " + masked(a, "gold") + " credits " + masked(a, "moduleCredits")
                + " wave " + ((Integer) get(level, "waveIndex") + 1) + "/" + ((Object[]) get(level, "waves")).length);
        System.out.println("phase " + get(a, "phase") + " state " + get(a, "state")
                + " selected " + (tile < 0 ? "none" : (tile % width) + "," + (tile / width))
                + " view " + ((Integer) get(a, "scrollX") >> 16) + "," + ((Integer) get(a, "scrollY") >> 16));
    }

    /** A value the level keeps XOR-masked: score, lives, gold or moduleCredits. */
    protected static int masked(Object level, String name) throws Exception {
        return (Integer) get(level, name) ^ 0x98badcfe;
    }

    /** The named field of o or of its superclasses, private ones too. */
    protected static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String name(Object o) {
        return o == null ? "none" : o.getClass().getName();
    }

    /** Prints every focusable widget, with its id and bounds (and a slider's value), of the activity's widget trees. */
    private static void buttons(Activity a) throws Exception {
        for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Widget.class.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Widget w = (Widget) f.get(a);
                    if (w != null && w.getParent() == null) {
                        walk(w);
                    }
                }
            }
        }
    }

    private static void walk(Widget w) throws Exception {
        if (!w.isVisible()) {
            return;
        }
        if (w.isFocusable() && !(w instanceof WidgetGroup && ((WidgetGroup) w).size() > 0 && w.getId() == 0)) {
            System.out.println("button id " + w.getId() + " at " + w.x + "," + w.y + " size " + w.width + "x" + w.height
                    + (w instanceof ProgressBar ? " value " + get(w, "value") : ""));
        }
        if (w instanceof WidgetGroup) {
            WidgetGroup g = (WidgetGroup) w;
            for (int k = 0; k < g.size(); k++) {
                walk(g.getChild(k));
            }
        }
    }

    /** Records the text of each text run, and where each is drawn. */
    @Implements(value = TextBlock.class, isInAndroidSdk = false)
    public static class TextShadow {
        @RealObject TextBlock real;

        @Implementation
        public mojo.Unit appendText(char[] chars, int count, int flags) {
            texts.put(real, new String(chars, 0, count).replace("\n", "\\n"));
            return reflector(TextBlockReflector.class, real).appendText(chars, count, flags);
        }

        @Implementation
        protected void refresh() {
            String t = texts.get(real);
            if (t != null && !t.isEmpty()) {
                synchronized (drawn) {
                    if (drawn.size() > 2000) {
                        drawn.subList(0, 1000).clear();
                    }
                    drawn.add(new String[] {String.valueOf(NativeBridge.frame), String.valueOf((int) lastX), String.valueOf((int) lastY), t});
                }
            }
            reflector(TextBlockReflector.class, real).refresh();
        }
    }

    @ForType(TextBlock.class)
    interface TextBlockReflector {
        @Direct
        mojo.Unit appendText(char[] chars, int count, int flags);

        @Direct
        void refresh();
    }

    /** Records the last position a sprite was drawn at. */
    @Implements(value = GlRenderer.class, isInAndroidSdk = false)
    public static class RendererShadow {
        @Implementation
        public static void translate(float dx, float dy) {
            lastX = dx;
            lastY = dy;
            reflector(RendererReflector.class).translate(dx, dy);
        }
    }

    @ForType(GlRenderer.class)
    interface RendererReflector {
        @Direct
        void translate(float dx, float dy);
    }
}
