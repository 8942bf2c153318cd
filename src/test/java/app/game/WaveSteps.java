package app.game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mojo.ArrayUtils;
import mojo.NativeBridge;

import org.junit.After;

/**
 * What the wave job tests do besides a player's taps: let the program's own frame step run many
 * frames at once on its game thread (as its frame loop runs them, only without the wait between
 * frames), and play a level's waves through its start-wave button.
 */
abstract class WaveSteps extends MenuSteps {
    /** Runs task on the game thread between two frames, as the program's runLater does, and waits for it. */
    static void onGame(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ArrayUtils.runLater(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (!done.isDone() && System.currentTimeMillis() < end) {
            waitFrames(1);
        }
        done.get(1, TimeUnit.MILLISECONDS);
    }

    /** Runs n frame steps of the program (update and draw) at once. */
    static void frames(int n) throws Exception {
        onGame(() -> {
            for (int k = 0; k < n; k++) {
                NativeBridge.app.update();
            }
        });
    }

    /** Runs n frame steps of the program at once; returns the game ticks they ran. */
    static int ticksIn(int n) throws Exception {
        int[] ticks = new int[1];
        onGame(() -> {
            int tick = GameActivity.tick;
            for (int k = 0; k < n; k++) {
                NativeBridge.app.update();
            }
            ticks[0] = GameActivity.tick - tick;
        });
        return ticks[0];
    }

    /** Runs frame steps until done holds, at most limit; returns the texts drawn meanwhile. */
    static List<String> framesUntil(BooleanSupplier done, int limit) throws Exception {
        List<String> seen = new ArrayList<>();
        onGame(() -> {
            for (int k = 0; k < limit && !done.getAsBoolean(); k++) {
                NativeBridge.app.update();
                seen.addAll(texts());
            }
        });
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached in " + limit + " frames");
        }
        return seen;
    }

    static int lives() {
        return value("lives");
    }

    static int score() {
        return value("score");
    }

    /** Plays the level's waves (briefings skipped) until its mission is over. */
    static void playToTheEnd(GameActivity game) throws Exception {
        while (game.phase != 4) {
            if (game.phase == 0) {
                key("BACK");
            }
            startWave();
            framesUntil(() -> game.phase != 2, 6000);
            framesUntil(() -> game.phase != 3, 600);
        }
    }

    /** From the start, level one won with four gun turrets at the gate; its result overlay is then up. */
    static GameActivity winLevelOne() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        int gun = gun();
        for (int[] at : new int[][] {{2, 5}, {4, 5}, {2, 7}, {4, 7}}) {
            build(at[0], at[1], gun);
        }
        playToTheEnd(game);
        return game;
    }

    /** Set by a test that changes the progress, which is then forgotten as a new process starts without it. */
    boolean forget;

    /** Ends the program, also after a failure, so that the next test starts it anew. */
    @After
    public void endProgram() throws Exception {
        stop();
        if (forget) {
            com.google.android.gms.games.q.saved.clear(); // the cloud save of the progress
            GameScene scene = GameScene.instance;
            scene.reachedLevels = scene.totalScore = scene.bonusScore = 0;
            java.util.Arrays.fill(scene.stars, 0);
            java.util.Arrays.fill(scene.bestScores, 0);
            java.util.Arrays.fill(scene.achievements, 0);
            scene.setScroll(0);
            set(scene, mojo.screen.Screen.class, "panel", null);
        }
    }
}
