/*
 * Drives the game surface view under Robolectric: the AppConfig activity is built, its surface is
 * given the create and size callbacks by hand, and NativeBridge.frame is watched to see the game
 * thread step a Counter screen. Pausing must freeze the frame count, resuming must restart it, and
 * destroying must stop it for good and leave the app paused. Key events sent to the view must
 * reach the screen's charTyped.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game thread on the host's EGL stand-in: it steps frames while the activity runs, stops while
 * it is paused and ends with it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    static final class Counter extends Activity {
        /**
         * Volatile because the game thread writes it and the test thread reads it.
         */
        volatile int updates;
        final StringBuffer typed = new StringBuffer();

        @Override
        public void update() {
            updates++;
        }

        @Override
        public void charTyped(char c) {
            typed.append(c);
        }
    }

    /**
     * Waits on the frame counter, bounded at ten seconds, so a stalled thread fails the test
     * instead of hanging it.
     */
    private static void waitFrames(int n) throws InterruptedException {
        int target = NativeBridge.frame + n;
        long end = System.currentTimeMillis() + 10000;
        while (NativeBridge.frame < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("frames stalled", NativeBridge.frame >= target);
    }

    @Test
    public void framesRunWhileTheActivityRunsAndStopWithIt() throws InterruptedException {
        final Counter first = new Counter();
        // onInit makes the Counter the screen, so every frame step calls its update.
        ArrayUtils.app = new NativeBridgeTest.Game() {
            @Override
            public void onInit() {
                screen = first;
            }
        };
        ActivityController<AppConfig> controller = Robolectric.buildActivity(AppConfig.class).setup();
        GameSurfaceView view = ArrayUtils.gameView;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        // The 1280 x 720 size given here is what screenWidth must report.
        view.surfaceChanged(holder, 0, 1280, 720);

        waitFrames(5);
        assertEquals(1280, NativeBridge.screenWidth);
        assertTrue(first.updates >= 5);

        // A key repeat batched into one event carries no characters; typed text does.
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        view.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        waitFrames(2);
        assertEquals("ab", first.typed.toString());

        controller.pause();
        int paused = NativeBridge.frame;
        Thread.sleep(200);
        // With no new frame after 200 ms, the thread is shown to be waiting while paused.
        assertEquals(paused, NativeBridge.frame);

        controller.resume();
        waitFrames(3);

        controller.pause().stop().destroy();
        int ended = NativeBridge.frame;
        Thread.sleep(100);
        // The count must stay put after destroy, as it did while paused.
        assertEquals(ended, NativeBridge.frame);
        assertTrue(ArrayUtils.app.paused);
    }
}
