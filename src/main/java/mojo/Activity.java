package mojo;

/**
 * Base of every screen the engine runs. NativeBridge keeps one current activity (and a dialog over
 * it) and hands it the frame, the drawing and the input through the hooks below; every hook does
 * nothing until a subclass overrides it. Activities made from the "game" data read themselves in
 * readFrom.
 */
public class Activity extends PoolableNode {
    /**
     * The activity that back returns to, null where there is none.
     */
    public Activity parent;

    public boolean looping;

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Becomes the current activity.
     */
    public void onShow() {
    }

    /**
     * Runs after onShow, once every override of it has finished.
     */
    public void onShown() {
    }

    /**
     * Stops being the current activity.
     */
    public void onHide() {
    }

    /**
     * One frame step.
     */
    public void update() {
    }

    public void draw() {
    }

    public void onResize(int width, int height) {
    }

    /**
     * The input mode (touch, keys, gamepad) changed.
     */
    public void refreshInputMode() {
    }

    /**
     * Turns a key code into the command the hooks receive: gamepad A (8) and space select like
     * the centre key (7), and gamepad B (9) goes back (2). Other codes pass unchanged.
     */
    public int mapKey(int keyCode) {
        switch (keyCode) {
        case 8:
        case 0x10020:
            return 7;
        case 9:
            return 2;
        }
        return keyCode;
    }

    public void onKey(int keyCode) {
    }

    /**
     * A release of the back key (2) goes back.
     */
    public void onKeyUp(int keyCode) {
        if (keyCode == 2) {
            goBack();
        }
    }

    public void charTyped(char c) {
    }

    public void onPress(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    /**
     * Mouse or wheel scroll, in pixels.
     */
    public void onScroll(int dx, int dy) {
    }

    /**
     * Gamepad axes in 16.16: left stick x, y, right stick x, y, left and right trigger.
     */
    public void onJoystick(int[] axes) {
    }

    /**
     * The dialog shown over this activity was closed.
     */
    public void onDialogClosed() {
    }

    public void goBack() {
        dismiss();
    }

    /**
     * Closes this activity: a dialog is hidden, a screen gives way to its parent.
     */
    public void dismiss() {
        NativeBridge.navigator.finish(this);
    }
}
