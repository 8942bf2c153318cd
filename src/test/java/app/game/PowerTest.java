package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.screen.TextItem;

import org.junit.Test;

/**
 * J22: a power unit gets a slot button and charges while a wave runs; its button fires it once
 * ready, not before the wave, and strikes its target tile. A targeted power marks that tile; a
 * tap on the marker asks for another tile, which then becomes the target.
 */
public class PowerTest extends WaveSteps {
    @Test
    public void aPowerChargesInTheWaveAndItsSlotFiresItAtTheChosenTile() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        build(2, 7, unitType(Unit::isHub));
        build(4, 5, unitType(Unit::isSpell));
        assertEquals(1, game.activeSlots);
        Indicator slot = game.slots[0];
        Unit power = slot.target;
        Level level = GameActivity.level;
        assertSame(power, level.targetingUnitAt(power.gridIndex));

        // the slot is refused between waves
        tapWidget(slot);
        assertTrue(texts().toString(), texts().contains(TextItem.getText(261)));

        // the marker asks for a tile: the next tap on open ground is the new target
        int marker = power.gridIndex;
        tapTile(marker % level.width, marker / level.width);
        assertEquals(9, state());
        tapTile(6, 6);
        assertEquals(level.indexOf(6, 6), power.gridIndex);
        assertTrue(level.needsTarget(power.gridIndex) && !level.needsTarget(marker));

        // it charges while the wave runs; when ready its slot fires it, and its strike kills
        startWave();
        assertTrue(slot.isActive());
        framesUntil(() -> power.mode == 9, 1000);
        assertTrue(!slot.isActive());
        tapWidget(slot);
        assertTrue(slot.isActive());
        framesUntil(() -> power.mode == 8, 200);
        assertTrue(power.progress < power.currentStage.reload);
        framesUntil(() -> score() > 0, 100); // the hub does not shoot
    }
}
