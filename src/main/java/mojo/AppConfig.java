package mojo;

import android.app.Activity;

/**
 * The game's Android activity, with the start-up and lifecycle state the engine reads.
 */
public class AppConfig extends Activity {
    /**
     * The state the game is given while the activity is paused.
     */
    public static int pausedState;

    /**
     * Set once the activity has built its view; surface changes before then are ignored.
     */
    public static boolean ready;

    /**
     * Use 1280x720 when no listed resolution fits the screen.
     */
    public static boolean defaultTo720p;

    /**
     * True from prepareForResult until the started activity's result has come back.
     */
    public static boolean awaitingResult;

    /**
     * Called before starting an activity for a result.
     */
    public static void prepareForResult() {
        awaitingResult = true;
    }
}
