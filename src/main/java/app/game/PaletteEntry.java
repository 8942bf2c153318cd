package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * One neighbour rule: value and mask are 9-bit patterns, and frames and directions hold parallel lists
 * of choices.
 */
public final class PaletteEntry extends PoolableNode {
    short index;
    short mask;
    short value;
    byte[] frames;
    byte[] directions;

    @Override
    public final void readFrom(DataReader reader) {
        // each pattern is stored as three 3-bit groups
        int hi = reader.readByte() << 6;
        // Each byte should be below 8, or its bits spill into the group above.
        int mid = reader.readByte() << 3;
        value = (short) (hi | mid | reader.readByte());
        hi = reader.readByte() << 6;
        mid = reader.readByte() << 3;
        mask = (short) (hi | mid | reader.readByte());
        // Frames and directions are read as interleaved pairs, so both arrays always have equal
        // length.
        int count = reader.readShort();
        frames = new byte[count];
        directions = new byte[count];
        for (int i = 0; i < count; i++) {
            frames[i] = (byte) reader.readByte();
            directions[i] = (byte) reader.readByte();
        }
    }
}
