package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.ui.Widget;

import org.junit.Test;

/**
 * J15: a unit is previewed on a wall or maze block, confirmed, and paid for; open ground and a
 * price above the gold are refused. J16: upgrade, sell at full price before the wave and at half
 * once it runs; the hub is kept while a unit needs it.
 */
public class BuildUnitTest extends LevelSteps {
    static int tile(int col, int row) {
        return GameActivity.level.indexOf(col, row);
    }

    /** Picks unit type t for the selected tile and confirms it. */
    static void build(int t) throws Exception {
        tapItem((t << 8) + 15);
        tapItem(16);
    }

    @Test
    public void unitsArePreviewedConfirmedAndPaidOnWallsAndMazeBlocks() throws Exception {
        GameActivity game = enterLevel();
        key("BACK"); // ends the briefing
        Unit[] types = game.unitTypes;
        int gun = unitType(u -> u.isWeapon() && u.extraFlags == 0);
        int hub = unitType(Unit::isHub);
        int orbital = unitType(u -> u.extraFlags == 1);
        int gold = gold();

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
        tapTile(5, 4);
        tapItem(7);
        build(hub);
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
        GameActivity game = enterLevel();
        key("BACK"); // ends the briefing
        Unit[] types = game.unitTypes;
        int gun = unitType(u -> u.isWeapon() && u.extraFlags == 0);
        int hub = unitType(Unit::isHub);
        int orbital = unitType(u -> u.extraFlags == 1);
        int gold = gold();

        tapTile(2, 5);
        build(gun);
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
        tapTile(4, 5);
        tapItem(7);
        build(hub);
        game.addScoreAndGold(0, types[orbital].buildPrice());
        tapTile(7, 5);
        tapItem(7);
        build(orbital);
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
        build(gun);
        Widget start = (Widget) get(game, "leftPanel");
        tap(start.x + start.width / 2, start.y + start.height / 2);
        assertEquals(2, game.phase);
        tapTile(2, 5);
        tapItem(18);
        assertEquals(gold - types[gun].buildPrice() + types[gun].buildPrice() / 2, gold());
        assertNull(GameActivity.level.unitAt(tile(2, 5)));
        stop();
    }
}
