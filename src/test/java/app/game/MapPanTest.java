package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J13: the map pans by drag and fling, and on a TV by the gamepad's left stick (tile steps, as a d-pad) and right stick. */
public class MapPanTest extends LevelSteps {
    /** A gamepad's sticks, as Android reports them to the game view. */
    private static void sticks(float leftX, float rightX) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, leftX);
        coords[0].setAxisValue(MotionEvent.AXIS_Z, rightX);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        mojo.ArrayUtils.bridge.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    private static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        mojo.ArrayUtils.bridge.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A fling: the finger's last move and its lift reach the game in two frames in a row. The
     * frames run unpaced here, so the test holds the game thread at the start of each frame (its
     * request check locks the view) to put the move and the lift in place.
     */
    private static void fling(int x1, int x2, int y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x1, y);
        waitFrames(2);
        Object view = mojo.ArrayUtils.bridge;
        Thread game = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("GameThread")).findFirst().get();
        int before = GameActivity.scrollX;
        synchronized (view) {
            while (game.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            touch(MotionEvent.ACTION_MOVE, x2, y);
            // lets one frame start, which takes the move; the next one waits for the lift
            view.wait(1000);
            while (GameActivity.scrollX == before) {
                Thread.onSpinWait();
            }
            touch(MotionEvent.ACTION_UP, x2, y);
        }
    }

    @Test
    public void dragFlingAndSticksPanTheMap() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("feature12", true).commit();
        GameActivity game = enterLevel();
        key("BACK");

        // a slow drag 40 pixels down moves the view 40 pixels up; a fling 30 pixels left coasts on
        int y0 = GameActivity.scrollY >> 16;
        drag(640, 300, 640, 340);
        waitFrames(4);
        assertEquals(y0 - 40, GameActivity.scrollY >> 16);
        int x0 = GameActivity.scrollX >> 16;
        fling(700, 670, 300);
        waitFrames(20);
        int x1 = GameActivity.scrollX >> 16;
        assertTrue(x0 + " -> " + x1, x1 > x0 + 30);

        // the left stick pushed right moves the selection one tile right
        int tile = game.selectedTile;
        sticks(1, 0);
        waitFrames(3);
        sticks(0, 0);
        waitFrames(2);
        assertEquals(tile + 1, game.selectedTile);

        // the right stick pushed left scrolls the view left while it is held
        sticks(0, -1);
        waitFrames(3);
        sticks(0, 0);
        waitFrames(2);
        assertTrue(x1 + " -> " + (GameActivity.scrollX >> 16), GameActivity.scrollX >> 16 < x1);
        stop();
    }
}
