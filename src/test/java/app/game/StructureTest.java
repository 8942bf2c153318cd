package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17: a structure is previewed on open ground, built for its price and sold back; a wall is refused. */
public class StructureTest extends LevelSteps {
    @Test
    public void structuresAreBuiltAndSoldOnOpenGroundOnly() throws Exception {
        GameActivity game = enterLevel();
        key("BACK"); // ends the briefing
        int spikes = 0;
        while (game.structureTypes[spikes].abilityMask != 0) {
            spikes++;
        }
        Tower type = game.structureTypes[spikes];
        int gold = gold();
        int path = GameActivity.level.indexOf(5, 1);

        // open ground brings up the structures; the preview is free until Build
        tapTile(5, 1);
        tapItem((spikes << 8) + 21);
        assertEquals(8, state());
        assertFalse(GameActivity.level.structureAt(path).isBuilt());
        assertEquals(gold, gold());
        tapItem(22);
        assertTrue(GameActivity.level.structureAt(path).isBuilt());
        assertEquals(gold - type.price, gold());

        // selected again it offers Sell, which pays its price back before the wave
        tapTile(5, 1);
        tapItem(24);
        assertNull(GameActivity.level.structureAt(path));
        assertEquals(gold, gold());

        // a wall is refused with a message, and Build builds nothing there
        tapTile(2, 5);
        tapItem(8);
        tapItem((spikes << 8) + 21);
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(269)));
        tapItem(22);
        assertNull(GameActivity.level.structureAt(GameActivity.level.indexOf(2, 5)));
        assertEquals(gold, gold());
        stop();
    }
}
