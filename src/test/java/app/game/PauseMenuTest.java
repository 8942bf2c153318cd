package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.NativeBridge;
import mojo.screen.ChoiceDialog;

import org.junit.Test;

/**
 * J26: the pause menu comes up over the level from its pause button or Back and freezes it:
 * continue, retry wave (back to the wave's save), reset mission (NO returns to the menu; YES
 * starts the level afresh and clears its saved wave), upgrades, options and quit. J11: Back on the
 * menu, the YES/NO question, the store and the options does what each screen says.
 */
public class PauseMenuTest extends MenuSteps {
    static GameActivity game;

    @Test
    public void pauseMenuContinuesRetriesResetsAndQuits() throws Exception {
        game = enterLevel();
        waitFrames(30);
        key("BACK"); // ends the briefing
        int startGold = gold();
        build(2, 5, gun());
        int gold = gold();
        assertTrue(turret() && gold < startGold);

        // the pause button: the menu is a dialog over the frozen level; CONTINUE
        tap(60, 60);
        assertTrue(NativeBridge.app.dialog instanceof PauseMenu);
        assertEquals(1, state());
        press(1);
        assertNull(NativeBridge.app.dialog);
        assertEquals(5, state());

        // the wave starts (its save holds the turret); RETRY WAVE goes back to that save
        startWave();
        assertEquals(2, game.phase);
        pause(2);
        assertTrue(turret());
        assertEquals(gold, gold());

        // RESET MISSION asks first: Back answers NO and the pause menu is up again
        pause(3);
        assertTrue(NativeBridge.app.screen instanceof ChoiceDialog);
        key("BACK");
        assertTrue(NativeBridge.app.dialog instanceof PauseMenu);
        press(3);
        press(1); // YES: the level afresh ...
        skipBriefing();
        assertFalse(turret());
        assertEquals(startGold, gold());
        pause(2); // ... and its saved wave is gone: a retry starts afresh too
        assertFalse(turret());
        assertEquals(startGold, gold());

        // UPGRADES and OPTIONS open their screens, and Back there returns to the level
        pause(4);
        assertTrue(waitFor(StoreScreen.class, 10) instanceof StoreScreen);
        key("BACK");
        assertSame(game, NativeBridge.app.screen);
        pause(5);
        assertSame(OptionsScreen.instance, NativeBridge.app.screen);
        key("BACK");
        assertSame(game, NativeBridge.app.screen);

        // Back on the menu continues; QUIT leads to the level carousel
        key("BACK");
        key("BACK");
        assertNull(NativeBridge.app.dialog);
        pause(6);
        assertSame(GameScene.instance, waitFor(GameScene.class, 30));
        stop();
    }

    /** Back opens the pause menu; then its button id is pressed and a briefing it brings is ended. */
    private static void pause(int id) throws Exception {
        key("BACK");
        press(id);
        skipBriefing();
    }

    private static void skipBriefing() throws Exception {
        waitFrames(2);
        if (NativeBridge.app.screen == game && game.phase == 0) {
            key("BACK");
        }
    }
}
