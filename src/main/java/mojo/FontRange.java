/*
 * Maps slot numbers to entries in Font's table. readFrom reads names, then count pairs of an int
 * font index and a byte slot. getFont returns the font of the first pair whose slot equals i, or
 * null if none does.
 */
package mojo;

public final class FontRange extends PoolableNode {

    String[] names;
    private short[] fontIndices;
    private byte[] slots;

    public final Font getFont(int i) {
        int count = fontIndices.length;

        for (int j = 0; j < count; j++) {
            if (slots[j] == i)
                return Font.getFont(fontIndices[j]);
        }

        return null;
    }

    @Override
    public final void readFrom(DataReader reader) {
        names = reader.readStringArray();
        
        int count = reader.readInt();
        fontIndices = new short[count];
        slots = new byte[count];
        for (int c = 0; c < count; c++) {
            fontIndices[c] = (short) reader.readInt();
            slots[c] = (byte) reader.readByte();
        }
    }
}
