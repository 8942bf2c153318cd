package mojo;

/**
 * The game object the engine runs: the game thread's entry points (start, resume, pause, resize,
 * the frame step update, the input calls), the current activity with an optional dialog over it,
 * and the hooks a game overrides. There is one, reached under the static names below.
 */
public abstract class NativeBridge implements EventListener {
    public static NativeBridge app, engine, instance, navigator, runtime, screens, shell, sound, canvas, manager;

    /**
     * The drawing size in pixels; width and height hold the same values.
     */
    public static int screenWidth, screenHeight, width, height;

    /**
     * Raised on every change of the current activity or dialog, so that a touch begun on one is
     * not delivered to the next as a click.
     */
    public static int currentOwner;

    public static int state;

    /**
     * Milliseconds of game time since start, counted by frames.
     */
    public static int currentTime;

    /**
     * The number of frame steps run so far, under every name the game reads it by.
     */
    public static volatile int frame;
    public static int time, ticks, frameCount, frameStamp, elapsedTime;

    public static boolean tvMode;
    public static boolean showAds = true;

    /**
     * The current activity and the dialog shown over it (null when there is none). Input goes to
     * the dialog when there is one; both are updated and drawn, the dialog last.
     */
    public Activity screen;
    public Activity dialog;
    public boolean paused;
    /**
     * State changed since the last save.
     */
    public boolean dirty;

    public final Input input = new Input();

    /**
     * The input flags (ArrayUtils.pendingFlags) the activities last saw.
     */
    private int inputFlags;

    /**
     * Gamepad axes, set by the view once per frame before the frame step; the current activity
     * gets them in the frame step.
     */
    public static final class Input {
        final int[] axes = new int[8];
        boolean changed;

        public void setAxisValues(int[] values) {
            System.arraycopy(values, 0, axes, 0, axes.length);
            changed = true;
        }

        public void endFrame() {
            changed = false;
        }
    }

    public abstract PoolableNode createSerializable(int type);

    public final PoolableNode create(int type) {
        return createSerializable(type);
    }

    public void onInit() {
    }

    public abstract void setFlag(int flag, boolean on);

    public abstract boolean hasFlag(int flag);

    public final boolean getFlag(int flag) {
        return hasFlag(flag);
    }

    public final void setOption(int flag, boolean on) {
        setFlag(flag, on);
    }

    public final boolean getOption(int flag) {
        return hasFlag(flag);
    }

    public static boolean isEnabled(int flag) {
        return app.hasFlag(flag);
    }

    /**
     * Reads what the platform offers: TV mode with the TV feature (12).
     */
    public void checkUnlocks() {
        tvMode = ArrayUtils.hasFeature(12);
    }

    public abstract void updateAspect();

    /**
     * Takes the drawing size from the surface.
     */
    public void refreshDisplay() {
        screenWidth = width = GameSurfaceView.viewportWidth;
        screenHeight = height = GameSurfaceView.viewportHeight;
    }

    /**
     * Runs at the start of every frame step.
     */
    public void onFrame() {
    }

    /**
     * Runs each time the game resumes.
     */
    public void onResume() {
    }

    /**
     * One loading step; true once everything is loaded.
     */
    public abstract boolean loadAssets();

    public final boolean loadStep() {
        return loadAssets();
    }

    public abstract void startMenu();

    public final void showMenu() {
        startMenu();
    }

    /**
     * The feedback for a button or key the user pressed.
     */
    public abstract void playClick();

    public final void playTick() {
        playClick();
    }

    public final void play() {
        playClick();
    }

    public final void onUserAction() {
        playClick();
    }

    public final void flush() {
        playClick();
    }

    public static void onAction() {
        app.playClick();
    }

    /**
     * Marks the state for saving; the game saves it in its frame hook.
     */
    public final void save() {
        dirty = true;
    }

    /**
     * Lays the current activity out again at the current size.
     */
    public final void refresh() {
        screen.onResize(screenWidth, screenHeight);
    }

    /**
     * Drops the view transform a carousel set, so drawing is in screen pixels again.
     */
    public final void reset() {
        GlRenderer.setViewTransform(null);
    }

    public final void resetView() {
        reset();
    }

    public final void clear() {
        reset();
    }

    public final void clearCache() {
        reset();
    }

    public final Activity getScreen() {
        return screen;
    }

    public final Activity currentScreen() {
        return screen;
    }

    /**
     * Makes next the current activity, closing any dialog; its parent is left as it is. Showing
     * the current activity again leaves and enters it again.
     */
    public final void setScreen(Activity next) {
        hideDialog();
        Activity old = screen;
        screen = next;
        currentOwner++;
        if (old != null) {
            old.onHide();
        }
        enter(next);
    }

    public final void push(Activity next) {
        setScreen(next);
    }

    public final void switchTo(Activity next) {
        setScreen(next);
    }

    public final void confirm(Activity next) {
        setScreen(next);
    }

    /**
     * Shows next over the current activity, which back then returns to.
     */
    public static void show(Activity next) {
        next.parent = app.screen;
        app.setScreen(next);
    }

    public final void showScreen(Activity next) {
        show(next);
    }

    public final void pushScreen(Activity next) {
        show(next);
    }

    /**
     * Shows next in place of the current activity: back from next goes where back from the
     * current one would.
     */
    public final void replaceScreen(Activity next) {
        next.parent = screen.parent;
        setScreen(next);
    }

    /**
     * Starts over with root as the only activity.
     */
    public final void setRoot(Activity root) {
        root.parent = null;
        setScreen(root);
    }

    public final void showDialog(Activity next) {
        hideDialog();
        dialog = next;
        currentOwner++;
        enter(next);
    }

    public final void hideDialog() {
        Activity old = dialog;
        if (old != null) {
            dialog = null;
            currentOwner++;
            old.onHide();
            screen.onDialogClosed();
        }
    }

    /**
     * Closes done: a dialog is hidden, the current activity gives way to its parent, and the root
     * activity ends the game.
     */
    public final void finish(Activity done) {
        if (done == dialog) {
            hideDialog();
        } else if (done == screen) {
            if (done.parent != null) {
                setScreen(done.parent);
            } else {
                ArrayUtils.gameView.exit();
            }
        }
    }

    private static void enter(Activity next) {
        next.onShow();
        next.onShown();
    }

    /**
     * The activity that gets the input: the dialog when there is one.
     */
    private Activity top() {
        return dialog != null ? dialog : screen;
    }

    // The calls below come from the game thread (GameSurfaceView).

    /**
     * The GL context is ready (GlRenderer is initialised): takes the size, lets the game set up
     * and enters its first activity.
     */
    public final void start() {
        refreshDisplay();
        onInit();
        if (screen != null) {
            currentOwner++;
            enter(screen);
        }
    }

    public final void resume() {
        paused = false;
        onResume();
    }

    public final void pause() {
        paused = true;
    }

    public final void resize(int w, int h) {
        updateAspect();
        screen.onResize(w, h);
        if (dialog != null) {
            dialog.onResize(w, h);
        }
    }

    /**
     * The frame step: counters, the frame hook, then the activities update and draw.
     */
    public final void update() {
        int n = frame + 1;
        time = ticks = frameCount = frameStamp = elapsedTime = n;
        frame = n;
        currentTime = n * 33;
        if (ArrayUtils.pendingFlags != inputFlags) {
            inputFlags = ArrayUtils.pendingFlags;
            screen.refreshInputMode();
            if (dialog != null) {
                dialog.refreshInputMode();
            }
        }
        if (input.changed) {
            top().onJoystick(input.axes);
        }
        onFrame();
        // Carousels and backgrounds switch blending; each frame starts from alpha blending.
        GlRenderer.setBlendMode(3);
        screen.update();
        if (dialog != null) {
            dialog.update();
        }
        screen.draw();
        if (dialog != null) {
            dialog.draw();
        }
    }

    private int touchFrame = -1;
    /**
     * currentOwner when each pointer went down.
     */
    private final int[] pressOwners = new int[16];

    /**
     * Pointers down before (prev) and now (mask), one bit per pointer id: each pointer that went
     * down is pressed, each one still down dragged, each one lifted released. A pointer pressed
     * on an activity that has since been left is not followed any more.
     */
    public final void onTouches(int prev, int mask, int[] xs, int[] ys) {
        touchFrame = frame;
        for (int id = 0, bits = prev | mask; bits != 0; id++, bits >>>= 1) {
            int bit = 1 << id;
            Activity a = top();
            if ((bits & 1) == 0) {
                continue;
            } else if ((prev & bit) == 0) {
                pressOwners[id] = currentOwner;
                a.onPress(xs[id], ys[id]);
            } else if (pressOwners[id] != currentOwner) {
                continue;
            } else if ((mask & bit) != 0) {
                a.onDrag(xs[id], ys[id]);
            } else {
                a.onRelease(xs[id], ys[id]);
            }
        }
    }

    /**
     * The mouse moved without a button down; no activity follows the hover.
     */
    public final void onPointer(int x, int y, int meta) {
    }

    /**
     * A click released where it began. A touch was already pressed and released through
     * onTouches in this frame; a mouse click is pressed and released here.
     */
    public final void onClick(int x, int y) {
        if (touchFrame != frame) {
            Activity a = top();
            a.onPress(x, y);
            a.onRelease(x, y);
        }
    }

    public final void onScroll(int dx, int dy) {
        top().onScroll(dx, dy);
    }

    public final void onKeyDown(int key) {
        Activity a = top();
        a.onKey(a.mapKey(key));
    }

    public final void onKeyUp(int key) {
        Activity a = top();
        a.onKeyUp(a.mapKey(key));
    }

    public final void onChar(char c) {
        top().charTyped(c);
    }
}
