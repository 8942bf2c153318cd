package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.e_2;
import com.google.android.gms.games.q;

import java.util.Arrays;

import mojo.ArrayUtils;
import mojo.NativeBridge;
import mojo.play.GamesBase;
import mojo.screen.GamesScreen;
import net.brinevio.host.Device;

import org.junit.After;
import org.junit.Test;

/**
 * J10: Play Games through its stand-in: the sign-in prompt, the games menu, progress reported to
 * the service, and the progress saved to the cloud snapshot and merged back.
 */
public class GamesServicesTest extends Device {

    /** Starts the program and lets the main menu's own sign-in finish. */
    private static GamesBase startSignedIn() throws Exception {
        q.saved.clear();
        e_2.log.clear();
        start();
        waitFor(MainMenu.class, 300);
        GamesBase games = ArrayUtils.getGames();
        assertTrue(waitUntil(games::isSignedIn, 60));
        waitFrames(5); // the menu's handling of the sign-in, and its read of the (empty) snapshot
        return games;
    }

    /** Runs task on the game thread, between frames. */
    private static void onGameThread(Runnable task) throws Exception {
        ArrayUtils.runLater(task);
        waitFrames(3);
    }

    @After
    public void end() throws InterruptedException {
        q.saved.clear(); // the cloud save would join the progress of a later start in this JVM
        stop();
    }

    @Test
    public void signInPromptOpensTheGamesMenuAndProgressIsReported() throws Exception {
        e_2.g.define("achievement_disco", 100); // as set up on the Play console
        GamesBase games = startSignedIn();
        tap(60, 660); // the games button
        assertTrue(waitFor(GamesScreen.class, 10) instanceof GamesScreen);
        waitFrames(2); // a whole frame of the games menu drawn
        assertTrue(texts().containsAll(Arrays.asList("Achievements", "Leaderboards", "Sign Out")));
        tap(1124, 88); // Leaderboards: Play's own screen
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD",
                shadowOf(ArrayUtils.activity).getNextStartedActivityForResult().intent.getAction());

        tap(1124, 136); // Sign Out
        assertTrue(waitFor(MainMenu.class, 10) instanceof MainMenu);
        assertFalse(games.isSignedIn());
        tap(60, 660);
        assertTrue(NativeBridge.app.dialog instanceof ConfirmDialog);
        assertTrue(texts().contains("SIGN IN"));
        tap(1124, 564); // confirm: signs in and opens the games menu
        assertTrue(waitFor(GamesScreen.class, 30) instanceof GamesScreen);
        assertTrue(games.isSignedIn());
        // the dancing aliens (one at the start) and the total score went to the service
        assertTrue(e_2.log.toString(), e_2.log.contains("steps achievement_disco 1"));
        assertTrue(e_2.log.toString(), e_2.log.contains("score leaderboard_high_score 0"));
    }

    @Test
    public void cloudSaveIsMergedKeepingTheHigherScoresOnlyWhenItsMacHolds() throws Exception {
        startSignedIn();
        final GameScene scene = GameScene.instance;
        final GameApp app = GameApp.instance;
        final int[] before = scene.bestScores.clone();
        try {
            onGameThread(() -> {
                Arrays.fill(scene.bestScores, 0);
                scene.bestScores[0] = 500;
                app.submitDefense();
                scene.bestScores[0] = 100;
                scene.bestScores[1] = 900;
                app.loadCloudSave(); // reads the snapshot back
            });
            assertEquals(500, scene.bestScores[0]);
            assertEquals(900, scene.bestScores[1]);
            assertEquals(1400, scene.totalScore);

            // byte 13 is in the first level's score: 500 would read as 16884 without the MAC check
            q.saved.get("1")[13] ^= 0x40;
            onGameThread(() -> {
                scene.bestScores[0] = 100;
                app.loadCloudSave();
            });
            assertEquals(100, scene.bestScores[0]);
        } finally {
            // the progress outlives this program in the JVM
            onGameThread(() -> {
                System.arraycopy(before, 0, scene.bestScores, 0, before.length);
                scene.recalculateTotals();
            });
        }
    }
}
