package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.NativeBridge;
import mojo.ui.Widget;

import org.junit.Test;

/**
 * J2: with no level reached START goes straight into level one; quitting it leads to the level
 * carousel, where swipes, keys and the play button work and a locked level is dimmed and cannot
 * start. J11: Back on the carousel returns to the main menu.
 */
public class LevelSelectTest extends MenuSteps {
    @Test
    public void startEntersLevelOneAndTheCarouselOnlyStartsReachedLevels() throws Exception {
        MainMenu menu = menu();
        press(1);
        GameActivity game = (GameActivity) waitFor(GameActivity.class, 60);
        assertSame(game.levels[0], GameActivity.level);
        waitFrames(30);
        key("BACK"); // ends the briefing
        key("BACK"); // the pause menu
        press(6); // QUIT
        GameScene scene = (GameScene) waitFor(GameScene.class, 30);
        waitFrames(10);
        assertTrue(texts().toString(), shows("OUTPOST ALPHA"));
        Widget play = (Widget) get(scene, "playButton");
        assertTrue(play.isEnabled());

        // a swipe to the left centres level two, a tap beside the centre level one, the right key
        // level two again: locked, dimmed, its play button off
        drag(900, 300, 400, 300);
        waitFrames(10);
        assertTrue(texts().toString(), shows("CANYON RELAY"));
        tap(100, 300);
        waitFrames(10);
        assertTrue(texts().toString(), shows("OUTPOST ALPHA"));
        key("DPAD_RIGHT");
        waitFrames(10);
        assertTrue(texts().toString(), shows("CANYON RELAY"));
        assertEquals(96, scene.alphas[1]);
        assertFalse(play.isEnabled());
        tap(1230, 670);
        key("DPAD_CENTER");
        assertSame(scene, NativeBridge.app.screen);

        // a tap at the top shows the best and the total score instead of the stars
        tap(640, 30);
        waitFrames(2);
        assertTrue(texts().toString(), shows("BEST SCORE: 0") && shows("TOTAL SCORE: 0"));

        // the left key centres level one again, and its play button starts it
        key("DPAD_LEFT");
        waitFrames(10);
        assertTrue(play.isEnabled());
        press(2);
        assertSame(game, waitFor(GameActivity.class, 30));
        assertSame(game.levels[0], GameActivity.level);

        key("BACK");
        key("BACK");
        press(6);
        waitFor(GameScene.class, 30);
        key("BACK");
        assertSame(menu, waitFor(MainMenu.class, 10));
        stop();
    }
}
