package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J18: module mode places maze blocks on open ground for a credit each and takes them back for
 * the credit; a block that would close the only way from the gate is refused, and so is one
 * without credits.
 */
public class ModuleModeTest extends LevelSteps {
    static boolean block(int col, int row) {
        return (GameActivity.level.flagsAt(GameActivity.level.indexOf(col, row)) & 8) != 0;
    }

    static int credits() {
        return value("moduleCredits");
    }

    @Test
    public void mazeBlocksCostCreditsAndMustLeaveAPath() throws Exception {
        enterLevel();
        key("BACK"); // ends the briefing
        int credits = credits();

        // Module on the selected open tile enters the mode and places a block there
        tapTile(5, 4);
        tapItem(26);
        assertEquals(7, state());
        assertTrue(block(5, 4));
        assertEquals(credits - 1, credits());

        // the gate's route markers, laid out again, are drawn in the frame that lays them out
        Actor gate = GameActivity.level.gates[0];
        PathOverlay markers = (PathOverlay) get(gate, "routeMarkers");
        boolean[] unflushed = {true};
        frames(() -> {
            markers.draw(gate.getOutput());
            markers.render();
            try {
                unflushed[0] = (Boolean) get(markers.batch, "dirty");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(unflushed[0]);

        // the one tile out of the gate's square: every path would close
        tapTile(2, 6);
        assertTrue(!block(2, 6) && credits() == credits - 1);
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(252)));

        // the credits run out
        int col = 6;
        while (credits() > 0) {
            tapTile(col++, 4);
        }
        tapTile(col, 4);
        assertTrue(!block(col, 4));
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(253)));

        // a block tapped again comes off for its credit; Done leaves the mode
        tapTile(5, 4);
        assertTrue(!block(5, 4) && credits() == 1);
        assertEquals(credits - 1, GameActivity.level.placedModules);
        tapItem(27);
        assertEquals(5, state());
        stop();
    }
}
