package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.ui.Widget;

import org.junit.Test;

/**
 * J19: Info on a unit type, a placed unit, a structure, and the enemies a gate sends next. J28:
 * the modules owned gate units and structures: a locked one gets its info with the missing
 * requirement in red instead of a preview.
 */
public class InfoTest extends LevelSteps {
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    static InfoDialog info() throws Exception {
        return (InfoDialog) get(GameActivity.instance, "buildMenu");
    }

    /** The colour of the value in row r of the info panel. */
    static int rowColor(int r) throws Exception {
        return ((mojo.Unit[]) get(info(), "rowLabels"))[r * 2 + 1].color;
    }

    @Test
    public void infoOnUnitTypesPlacedUnitsStructuresAndTheGatesEnemies() throws Exception {
        GameActivity game = enterLevel();
        key("BACK"); // ends the briefing
        int gun = gun();

        tapTile(2, 5);
        tapItem((gun << 8) + 15);
        tapItem(17);
        assertSame(game.unitTypes[gun], info().owner);
        assertTrue(texts().contains(game.unitTypes[gun].name) && texts().contains("Build"));
        tapItem(16);
        tapTile(2, 5);
        tapItem(17);
        assertSame(GameActivity.level.unitAt(tile(2, 5)), info().owner);
        assertTrue(texts().contains("Sell"));

        tapTile(5, 1);
        tapItem(21);
        tapItem(23);
        assertSame(game.structureTypes[0], info().owner);
        tapItem(22);
        tapTile(5, 1);
        tapItem(23);
        assertSame(GameActivity.level.structureAt(tile(5, 1)), info().owner);
        assertTrue(texts().contains("Sell"));

        // the gate's square lists the groups of the coming wave; one of them shows that enemy
        tapTile(1, 6);
        assertTrue(texts().toString(), texts().contains(mojo.screen.TextItem.getText(270)));
        tapItem(12);
        assertTrue(((Widget) get(game, "infoMenu")).isAttached());
        Unit2 enemy = (Unit2) ((mojo.util.ObjectList) get(game, "gateGroups")).items[0];
        assertTrue(texts().toString(), texts().contains(enemy.name));

        // an elite group's item lifts its overlay (mesh 117) by the elevation given, in pixels
        int[] lift = {0};
        frames(() -> {
            StatusIcon item = new StatusIcon();
            item.setIcon(enemy.animIds[0], enemy.scale >> 5, 0, 117, 10);
            item.render();
            lift[0] = ((item.y + 57) << 16) - RenderCache.transformScratch.translateY;
        });
        assertEquals(10 << 16, lift[0]);
        stop();
    }

    @Test
    public void ownedModulesGateUnitsAndStructures() throws Exception {
        // the Missile Module (bit 2) is owned, as restored from the progress; nothing else is
        StoreScreen.ownedMask = 4;
        try {
            GameActivity game = enterLevel();
            key("BACK"); // ends the briefing
            Unit[] types = game.unitTypes;
            int rockets = unitType(u -> u.extraFlags == 5);
            int laser = unitType(u -> u.extraFlags == 3);
            int hub = unitType(Unit::isHub);

            // without a hub: refused, its info shows the hub missing (red) and the module owned (green)
            tapTile(2, 5);
            tapItem((rockets << 8) + 15);
            assertEquals(5, state());
            assertFalse(GameActivity.level.hasUnit(tile(2, 5)));
            assertSame(types[rockets], info().owner);
            assertEquals(RED, rowColor(1));
            assertEquals(GREEN, rowColor(2));

            // with the hub it builds; the laser, its module not owned, stays refused
            build(4, 5, hub);
            game.addScoreAndGold(0, types[rockets].buildPrice());
            build(2, 5, rockets);
            assertTrue(GameActivity.level.unitAt(tile(2, 5)).isPlaced());
            tapTile(7, 5);
            tapItem((laser << 8) + 15);
            assertFalse(GameActivity.level.hasUnit(tile(7, 5)));
            assertEquals(GREEN, rowColor(1));
            assertEquals(RED, rowColor(2));
            assertTrue(texts().toString(), texts().contains("Requires"));

            // a structure needing the Cryo Module (bit 3)
            int cryo = 0;
            while (game.structureTypes[cryo].abilityMask != 8) {
                cryo++;
            }
            tapTile(5, 1);
            tapItem((cryo << 8) + 21);
            assertEquals(5, state());
            assertSame(game.structureTypes[cryo], info().owner);
            assertEquals(RED, rowColor(1));
            stop();
        } finally {
            StoreScreen.ownedMask = 0;
        }
    }
}
