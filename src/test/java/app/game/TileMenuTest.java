package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14: a tapped tile is selected and the bottom bar offers its pages: weapons, other units, modules and structures. */
public class TileMenuTest extends LevelSteps {
    /** The kinds on the bar: 'w' weapon, 'u' other unit, 'm' the module button, 's' structure. */
    private static String kinds() throws Exception {
        StringBuilder out = new StringBuilder();
        for (StatusIcon item : items()) {
            switch (item.commandId & 0xFF) {
                case 15: out.append(GameActivity.instance.unitTypes[item.commandId >> 8].isWeapon() ? 'w' : 'u'); break;
                case 21: out.append('s'); break;
                case 26: out.append('m'); break;
                default: break;
            }
        }
        return out.toString();
    }

    @Test
    public void aTileOpensTheBarWhoseArrowsTurnItsThreePages() throws Exception {
        GameActivity game = enterLevel();
        key("BACK"); // ends the briefing

        tapTile(2, 5);
        assertEquals(GameActivity.level.indexOf(2, 5), game.selectedTile);
        assertTrue(kinds(), kinds().matches("w+"));
        tapItem(7);
        assertTrue(kinds(), kinds().matches("u+"));
        tapItem(7);
        assertTrue(kinds(), kinds().matches("ms+"));
        tapItem(7);
        assertTrue(kinds(), kinds().matches("w+"));
        tapItem(8);
        assertTrue(kinds(), kinds().matches("ms+"));

        // open ground turns to the modules and structures page, a wall back to the weapons
        tapItem(8);
        tapTile(5, 4);
        assertTrue(kinds(), kinds().matches("ms+"));
        tapTile(2, 5);
        assertTrue(kinds(), kinds().matches("w+"));
        stop();
    }
}
