package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.ArrayUtils;

import org.junit.Test;

/**
 * J27: the progress (slot 0) and a level's wave (slot 100 + level) are saved encrypted and read
 * back at the next start: a level's end recorded before opens the next level and keeps its score,
 * and the level resumes with what was built. A damaged save is ignored: the progress starts afresh
 * and so does the level.
 */
public class ProgressTest extends MenuSteps {
    @Test
    public void progressAndTheSavedWaveAreReadAtTheNextStartUnlessDamaged() throws Exception {
        menu();
        enterLevelFromMenu();
        int startGold = gold();
        build(2, 5, gun());
        int gold = gold();
        // level one ends won with 1234 points, as the level records it; then the level is left
        ArrayUtils.runLater(() -> GameScene.instance.recordMove(true, 1234, 20, 0));
        key("BACK");
        press(6);
        waitFor(GameScene.class, 30);
        key("BACK");

        // read at the next start: START shows the carousel, level two open and the score kept
        loadProgressAsAtStart();
        press(1);
        GameScene scene = (GameScene) waitFor(GameScene.class, 30);
        waitFrames(10);
        assertEquals(1, scene.reachedLevels);
        assertEquals(255, scene.alphas[1]);
        tap(640, 30);
        waitFrames(2);
        assertTrue(texts().toString(), shows("TOTAL SCORE: 1234"));
        // level one resumes its wave: the turret and the gold left
        key("DPAD_LEFT");
        waitFrames(10);
        press(2);
        assertSame(GameActivity.instance, waitFor(GameActivity.class, 30));
        waitFrames(2);
        key("BACK");
        assertTrue(turret());
        assertEquals(gold, gold());

        // damaged saves: the start reads no progress, and level one starts afresh
        key("BACK");
        press(6);
        waitFor(GameScene.class, 30);
        key("BACK");
        for (int slot : new int[] {0, 100}) {
            byte[] data = ArrayUtils.readSlot(slot);
            data[data.length / 2] ^= 1;
            ArrayUtils.writeSlot(slot, data, data.length);
        }
        loadProgressAsAtStart();
        assertEquals(0, GameScene.instance.reachedLevels);
        press(1);
        waitFor(GameActivity.class, 30);
        waitFrames(2);
        key("BACK");
        assertFalse(turret());
        assertEquals(startGold, gold());
        stop();
    }
}
