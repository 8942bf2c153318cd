package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** J13: the map pans by drag and fling, and on a TV by the gamepad's left stick (tile steps, as a d-pad) and right stick. */
public class MapPanTest extends MenuSteps {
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

    /** A touch to put in place in a frame of its own. */
    private static Runnable input(int action, int x, int y) {
        return () -> touch(action, x, y);
    }

    /**
     * Puts each input (null: none) in place in a frame of its own, in frames in a row: the game
     * thread runs the tasks queued for it just before it reads the input, and a task that it
     * queues then waits for the next frame.
     */
    private static void frames(Runnable... inputs) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        mojo.ArrayUtils.runLater(new Runnable() {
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
                mojo.ArrayUtils.runLater(this);
            }
        });
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            waitFrames(1);
        }
    }

    @Test
    public void dragFlingAndSticksPanTheMap() throws Exception {
        feature(12, true);
        GameActivity game = enterLevel();
        key("BACK");

        // a drag 40 pixels down that stops before the lift moves the view 40 pixels up
        int y0 = GameActivity.scrollY >> 16;
        frames(input(MotionEvent.ACTION_DOWN, 640, 300), input(MotionEvent.ACTION_MOVE, 640, 320),
                input(MotionEvent.ACTION_MOVE, 640, 340), null, null, input(MotionEvent.ACTION_UP, 640, 340));
        waitFrames(4);
        assertEquals(y0 - 40, GameActivity.scrollY >> 16);
        // a fling, lifted the frame after its move, coasts on
        int x0 = GameActivity.scrollX >> 16;
        frames(input(MotionEvent.ACTION_DOWN, 700, 300), input(MotionEvent.ACTION_MOVE, 670, 300),
                input(MotionEvent.ACTION_UP, 670, 300));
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
