package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/**
 * J15: a unit is previewed on a wall or maze block, confirmed, and paid for; open ground and a
 * price above the gold are refused. J16: upgrade, sell at full price before the wave and at half
 * once it runs; the hub is kept while a unit needs it.
 */
public class BuildUnitTest extends LevelSteps {
    GameActivity game;
    Unit[] types;
    int gun, hub, orbital, gold;

    /** Enters level one and ends its briefing. */
    @Before
    public void enterLevelOne() throws Exception {
        game = enterLevel();
        key("BACK"); // ends the briefing
        types = game.unitTypes;
        gun = gun();
        hub = unitType(Unit::isHub);
        orbital = unitType(u -> u.extraFlags == 1);
        gold = gold();
    }

    @Test
    public void unitsArePreviewedConfirmedAndPaidOnWallsAndMazeBlocks() throws Exception {

        // a wall: the preview stands there unpaid until Build
        tapTile(2, 5);
        tapItem((gun << 8) + 15);
        assertEquals(6, state());
        assertFalse(GameActivity.level.unitAt(tile(2, 5)).isPlaced());
        assertEquals(gold, gold());
        tapItem(16);
        assertEquals(5, state());
        assertTrue(GameActivity.level.unitAt(tile(2, 5)).isPlaced());
        assertEquals(gold -= types[gun].buildPrice(), gold());

        // a maze block placed on open ground takes a unit too
        tapTile(5, 4);
        tapItem(26);
        tapItem(27);
        build(5, 4, hub);
        assertTrue(GameActivity.level.unitAt(tile(5, 4)).isPlaced());
        assertEquals(gold -= types[hub].buildPrice(), gold());

        // open ground is refused with a message; so is Build there
        tapTile(5, 1);
        tapItem(8);
        tapItem(8);
        tapItem((gun << 8) + 15);
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(267)));
        tapItem(16);
        assertFalse(GameActivity.level.hasUnit(tile(5, 1)));
        tapItem(20);

        // a price above the gold: the type's info instead of a preview
        assertTrue(types[orbital].buildPrice() > gold());
        tapTile(4, 5);
        tapItem(7);
        tapItem((orbital << 8) + 15);
        assertEquals(5, state());
        assertFalse(GameActivity.level.hasUnit(tile(4, 5)));
        assertSame(types[orbital], ((InfoDialog) get(game, "buildMenu")).owner);
        assertEquals(gold, gold());
        stop();
    }

    @Test
    public void unitsUpgradeAndSellFullBeforeTheWaveHalfAfterAndTheHubStaysWhileNeeded() throws Exception {
        build(2, 5, gun);
        tapTile(2, 5);
        Unit unit = GameActivity.level.unitAt(tile(2, 5));
        int upgrade = unit.upgradePrice();
        tapItem(19);
        assertEquals(1, unit.stageIndex);
        assertEquals(gold - types[gun].buildPrice() - upgrade, gold());
        tapItem(18);
        assertEquals(gold, gold());
        assertFalse(GameActivity.level.hasUnit(tile(2, 5)));

        // the hub cannot go while a unit needing it stands; afterwards it can
        build(4, 5, hub);
        game.addScoreAndGold(0, types[orbital].buildPrice());
        build(7, 5, orbital);
        tapTile(4, 5);
        tapItem(18);
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(257)));
        assertTrue(GameActivity.level.hasUnit(tile(4, 5)));
        tapTile(7, 5);
        tapItem(18);
        waitFrames(15); // the unit shrinks away
        tapTile(4, 5);
        tapItem(18);
        assertFalse(GameActivity.level.hasUnit(tile(4, 5)));

        // once the wave runs, a unit sells for half its price
        gold = gold();
        tapTile(2, 5);
        tapItem(8);
        tapItem((gun << 8) + 15);
        tapItem(16);
        startWave();
        assertEquals(2, game.phase);
        tapTile(2, 5);
        tapItem(18);
        assertEquals(gold - types[gun].buildPrice() + types[gun].buildPrice() / 2, gold());
        assertNull(GameActivity.level.unitAt(tile(2, 5)));
        stop();
    }
}
