package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mojo.ui.Widget;

import org.junit.Test;

/** J12: START enters level one with its briefing, which a tap on its skip button or Back ends; the level resumes its saved wave. */
public class LevelEnterTest extends LevelSteps {
    @Test
    public void startEntersLevelOneWithItsBriefingAndQuittingKeepsTheWave() throws Exception {
        GameActivity game = enterLevel();
        Widget briefing = (Widget) get(game, "briefingScreen");
        assertEquals(0, game.phase);
        assertTrue(briefing.isAttached());

        // the speaker's lines, and the skip button (bottom right), come up after an input delay
        waitFrames(45);
        assertTrue(texts().toString(), texts().contains("COMMANDER"));
        Widget skip = (Widget) get(briefing, "skipButton");
        tapWidget(skip);
        waitFrames(2);
        assertEquals(1, game.phase);
        assertFalse(briefing.isAttached());

        // build a gun turret, then quit through the pause menu: the wave is saved
        build(2, 5, gun());
        int gold = gold();
        tap(60, 60);
        waitFor(PauseMenu.class, 30);
        tap(1100, 280);
        waitFor(GameScene.class, 60);

        // the play button enters the level again: the same wave, its briefing, the turret and the gold
        waitFrames(10);
        tap(1230, 670);
        waitFor(GameActivity.class, 60);
        waitFrames(2);
        assertEquals(0, game.phase);
        assertEquals(gold, gold());
        assertTrue(GameActivity.level.unitAt(GameActivity.level.indexOf(2, 5)).isPlaced());
        key("BACK");
        assertEquals(1, game.phase);
        stop();
    }
}
