package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mojo.DataReader;
import mojo.PoolableNode;

import org.junit.Test;

/**
 * Prices of units and structures as the "game" data defines them (type 21 stages, type 23 unit,
 * type 32 structure), read through their own readFrom in DataReader's encoding.
 */
public class UnitPriceTest {

    /** One type 21 stage: cost, turn rate, range, three absent options, frames, no fire/power block. */
    private static void writeStage(DataOutputStream out, int cost) throws IOException {
        out.writeInt(cost);
        out.writeInt(90);
        out.writeInt(20);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(1);
        out.writeShort(7);
        out.writeBoolean(false);
        out.writeBoolean(false);
    }

    private static DataReader reader(ByteArrayOutputStream bytes, PoolableNode[] objects) {
        DataReader in = new DataReader(bytes.toByteArray());
        in.objects = objects;
        return in;
    }

    /** A unit type with stages costing 100, 60 and 40, the stages at object indices 0..2. */
    private static Unit readUnitType() throws IOException {
        PoolableNode[] objects = new PoolableNode[4];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] costs = {100, 60, 40};
        for (int cost : costs) {
            writeStage(out, cost);
        }
        out.writeInt(0);            // no flag bits: a weapon
        out.writeInt(1);            // one required module bit
        out.writeByte(2);
        out.writeInt(11);           // icon
        out.writeBoolean(false);    // no hotkey
        out.writeBoolean(true);
        out.writeUTF("Laser");
        out.writeBoolean(false);    // no description
        out.writeInt(3);
        for (int i = 0; i < 3; i++) {
            out.writeShort(i);
        }
        DataReader in = reader(bytes, objects);
        for (int i = 0; i < 3; i++) {
            objects[i] = new ObjectDef();
            objects[i].readFrom(in);
        }
        Unit type = new Unit();
        type.readFrom(in);
        assertEquals(in.data.length, in.offset);
        return type;
    }

    @Test
    public void unitPricesFollowItsStagesAndHalveOnceAWaveStarts() throws IOException {
        Unit type = readUnitType();
        assertEquals("Laser", type.name);
        assertTrue(type.isWeapon());
        assertFalse(type.meetsRequirements(1));
        assertTrue(type.meetsRequirements(5));
        assertEquals(100, type.buildPrice());

        // a placed unit is a copy of its type; loadLevelState sets the stage the same way
        Unit unit = (Unit) type.copy();
        assertEquals(100, unit.sellPrice());
        assertEquals(60, unit.upgradePrice());
        unit.stageIndex = 1;
        unit.currentStage = unit.stages[1];
        assertEquals(160, unit.sellPrice());
        assertEquals(40, unit.upgradePrice());

        // GameActivity.enableEffects tells every entity that a wave has started
        unit.onWaveStart();
        assertEquals(80, unit.sellPrice());
        unit.stageIndex = 2;
        assertFalse(unit.isUpgradable());
        assertEquals(-1, unit.upgradePrice());
        assertEquals(100, unit.sellPrice());
        // the stages are shared with the type, which keeps its own price
        assertEquals(100, type.buildPrice());
    }

    @Test
    public void structureSellsForItsPriceOnlyBeforeAWave() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(30);           // icon
        out.writeBoolean(false);    // no hotkey
        out.writeInt(75);           // price
        out.writeInt(0);            // no required modules
        out.writeUTF("Mine");
        out.writeUTF("Hurts what walks over it");
        out.writeBoolean(false);    // no area effect
        out.writeInt(24);           // damage type
        out.writeInt(65536);        // damage per contact
        out.writeBoolean(false);    // destroyed by its first contact
        out.writeShort(1);
        out.writeShort(3);
        out.writeBoolean(false);
        out.writeBoolean(false);
        Tower type = new Tower();
        DataReader in = reader(bytes, new PoolableNode[0]);
        type.readFrom(in);
        assertEquals(in.data.length, in.offset);

        Tower tower = (Tower) type.copy();
        assertEquals(75, tower.price);
        assertEquals(75, tower.sellPrice());
        tower.onWaveStart();
        assertEquals(0, tower.sellPrice());
    }
}
