package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.ArrayUtils;
import mojo.util.DataBuffer;

import org.junit.Test;

/**
 * J27: the progress (slot 0) and a level's wave (slot 100 + level) are saved encrypted and read
 * back at the next start: a level's end recorded before opens the next level and keeps its score,
 * and the level resumes with what was built. A damaged save is ignored: the progress starts afresh
 * and so does the level. A save of an older version counts the bonus of the levels it has won.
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
        ArrayUtils.runLater(() -> GameScene.instance.recordResult(true, 1234, 20, 0));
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

        // a save of version 1 keeps no bonus: it is counted from the levels won, here level one
        key("BACK");
        press(6);
        waitFor(GameScene.class, 30);
        key("BACK");
        SaveStore store = new SaveStore();
        DataBuffer out = store.getBuffer();
        out.position = 8;
        out.writeByte(1);
        out.writeByte(100);
        out.writeByte(100);
        out.writeInt(0);
        out.writeInt(0);
        int[] stars = new int[GameActivity.instance.levels.length];
        stars[0] = 3;
        out.writeIntArray(new int[stars.length]);
        out.writeIntArray(stars);
        store.save(0);
        loadProgressAsAtStart();
        assertEquals(1, GameScene.instance.reachedLevels);
        assertEquals(GameActivity.instance.levels[0].sumStepDelays(), GameScene.instance.bonusScore);
        stop();
    }
}
