package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

/** J13: the map pans by drag and fling, and on a TV by the gamepad's left stick (tile steps, as a d-pad) and right stick. */
public class MapPanTest extends MenuSteps {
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
        stick(1, 0, 0, 0);
        waitFrames(1);
        stick(0, 0, 0, 0);
        assertEquals(tile + 1, game.selectedTile);

        // the right stick pushed left scrolls the view left while it is held
        stick(0, 0, -1, 0);
        waitFrames(1);
        stick(0, 0, 0, 0);
        assertTrue(x1 + " -> " + (GameActivity.scrollX >> 16), GameActivity.scrollX >> 16 < x1);
        stop();
    }
}
