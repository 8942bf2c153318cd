/*
 * Loads a frame table and a list of palette entries, then expands the entries into a 512-slot
 * table keyed by every 9-bit neighbour pattern.
 */
package app.game;

import mojo.DataReader;
import mojo.FrameTable;
import mojo.PoolableNode;

public final class TileTable extends PoolableNode {
    FrameTable lookup;
    PaletteEntry[] entries;

    @Override
    public final void readFrom(DataReader reader) {
        lookup = FrameTable.get(reader.readShort());
        entries = new PaletteEntry[512];

        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            PaletteEntry entry = new PaletteEntry();
            entry.index = (short) i;
            entry.readFrom(reader);

            int mask = entry.mask;
            int value = entry.value;
            // the entry serves every 9-bit pattern that matches its value under its mask
            for (int j = 0; j < 512; j++) {
                // Later entries overwrite earlier ones where patterns overlap, and unmatched slots
                // stay null. Example: mask 0 with value 0 fills all 512 slots, while mask 0x1FF
                // with value 0x010 fills only slot 16.
                if ((j & mask) == value)
                    entries[j] = entry;
            }
        }
    }
}
