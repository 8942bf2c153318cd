package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import mojo.NativeBridge;
import mojo.ui.Widget;

import org.junit.Test;

/**
 * J24: the last wave won shows "MISSION COMPLETED" with the stars the lives left earn; a tap goes
 * to the level select with the next level open and the score kept. J23: a wave's end (outside
 * level one, which skips it) shows a summary whose bonuses are paid; RETRY plays the wave again,
 * continue goes on to the next. J25: lives at 0 fail the mission; a tap reloads the wave it was
 * lost in, and outside level one the upsell encounter leads to the store.
 */
public class MissionTest extends WaveSteps {
    static MessageOverlay overlay(GameActivity game) {
        try {
            return (MessageOverlay) get(game, "messageScreen");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the result overlay once it is fully shown. */
    static void tapOverlay(GameActivity game) throws Exception {
        MessageOverlay overlay = overlay(game);
        framesUntil(() -> overlay.state == 2, 60);
        tapWidget(overlay);
    }

    @Test
    public void winningShowsStarsAndOpensTheNextLevelWithTheScoreKept() throws Exception {
        forget = true;
        GameActivity game = winLevelOne();
        int stars = GameActivity.level.starRating(lives());
        framesUntil(() -> overlay(game).state == 2, 60);
        waitFrames(2);
        assertTrue(texts().toString(), texts().contains("MISSION COMPLETED"));
        assertTrue(texts().toString(), texts().contains("111".substring(0, stars) + "000".substring(stars)));

        tapOverlay(game);
        GameScene scene = (GameScene) waitFor(GameScene.class, 30);
        assertEquals(1, scene.reachedLevels);
        assertEquals(lives(), scene.stars[0]);
        assertEquals(score(), scene.bestScores[0]);
        waitFrames(10);
        assertTrue(texts().toString(), texts().contains(game.levels[1].mapName));
        tap(1230, 670);
        assertSame(game, waitFor(GameActivity.class, 60));
        assertSame(game.levels[1], GameActivity.level);
    }

    @Test
    public void losingReloadsTheWaveItWasLostIn() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        build(2, 7, unitType(Unit::isHub)); // lets the first wave start; it shoots nothing
        int wave = 0;
        int[] start = null;
        while (game.phase != 4) {
            if (game.phase == 0) {
                key("BACK");
            }
            wave = GameActivity.level.waveIndex;
            start = new int[] {lives(), gold(), score()};
            startWave();
            framesUntil(() -> game.phase != 2, 6000);
        }
        framesUntil(() -> overlay(game).state == 2, 60);
        waitFrames(2);
        assertTrue(texts().toString(), texts().contains("MISSION FAILED"));
        assertEquals(0, lives());

        tapOverlay(game);
        assertEquals(1, game.phase);
        assertEquals(wave, GameActivity.level.waveIndex);
        assertEquals(start[0], lives());
        assertEquals(start[1], gold());
        assertEquals(start[2], score());
        assertSame(game, NativeBridge.app.screen); // no upsell in level one
        framesUntil(() -> !overlay(game).isAttached(), 20);
    }

    @Test
    public void levelTwoSummaryPaysBonusesRetriesOrContinuesAndItsLossOffersTheStore() throws Exception {
        forget = true;
        GameActivity game = winLevelOne();
        tapOverlay(game);
        waitFor(GameScene.class, 30);
        waitFrames(10);
        tap(1230, 670);
        waitFor(GameActivity.class, 60);
        key("BACK");
        int[] start = {lives(), gold(), score()};
        assertTrue(texts().toString(), texts().contains("* 0")); // not level one's score

        // no defence: the wave ends with lives lost and its summary comes up
        startWave();
        framesUntil(() -> game.phase == 3, 4000);
        IntroScreen summary = (IntroScreen) get(game, "waveSummary");
        assertTrue(summary.isAttached());
        framesUntil(() -> texts().contains("WAVE COMPLETED"), 10);
        tapWidget((Widget) get(summary, "leftButton")); // RETRY
        assertEquals(0, GameActivity.level.waveIndex);
        assertEquals(start[0], lives());
        assertEquals(start[1], gold());
        assertFalse(summary.isAttached());

        key("BACK");
        startWave();
        framesUntil(() -> game.phase == 3, 4000);
        int gold = gold();
        int lives = lives();
        int efficiency = Math.min(gold / 10, 50);
        String extra = "EXTRA SCORE\\n+" + gold * lives;
        List<String> seen = framesUntil(() -> texts().contains(extra), 300);
        assertTrue(seen.toString(), seen.contains("EFFICIENCY BONUS\\n+ $" + efficiency));
        tapWidget((Widget) get(summary, "rightButton")); // continue
        assertEquals(1, GameActivity.level.waveIndex);
        assertEquals(1, game.phase);
        assertEquals(gold + efficiency, gold());
        assertEquals(start[2] + gold * lives, score());

        // the next wave is lost: it is loaded again, and the encounter offers the store
        startWave();
        framesUntil(() -> game.phase == 4, 4000);
        tapOverlay(game);
        assertEquals(1, GameActivity.level.waveIndex);
        assertEquals(lives, lives());
        EncounterScreen encounter = (EncounterScreen) waitFor(EncounterScreen.class, 10);
        waitFrames(10);
        press(2); // MORE
        waitFor(StoreScreen.class, 30);
        key("BACK");
        assertSame(game, waitFor(GameActivity.class, 30));
        framesUntil(() -> !overlay(game).isAttached(), 20);
    }
}
