package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a wave rests on: an enemy that reaches the emitter takes its lives, and a kill pays
 * the score and gold its wave step names.
 */
public class PlayRulesTest extends WaveSteps {
    /** The lives the enemies of wave w take when none is stopped. */
    static int livesTaken(Wave w) {
        int sum = 0;
        for (ListMenu spawn : w.spawns) {
            for (Timeline t : spawn.items) {
                for (Step s : t.steps) {
                    sum += s.repeat * s.target.livesTaken;
                }
            }
        }
        return sum;
    }

    @Test
    public void escapesCostTheirLivesAndKillsPayTheirStepsScoreAndGold() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        build(2, 7, unitType(Unit::isHub)); // no weapon: every enemy of wave 1 reaches the emitter
        Level level = GameActivity.level;
        int lives = lives();
        startWave();
        framesUntil(() -> game.phase != 2, 4000);
        assertEquals(lives - livesTaken(level.waves[0]), lives());

        // a gun turret's first kill pays what the step of that enemy names
        build(2, 5, gun());
        int score = score();
        int gold = gold();
        startWave();
        framesUntil(() -> score() != score, 3000);
        boolean named = false;
        for (ListMenu spawn : level.waves[1].spawns) {
            for (Timeline t : spawn.items) {
                for (Step s : t.steps) {
                    named |= score() - score == s.score && gold() - gold == s.gold;
                }
            }
        }
        assertTrue(named);
    }
}
