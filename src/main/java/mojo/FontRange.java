package mojo;

public final class FontRange extends PoolableNode {

    String[] names;
    private short[] glyphIds;
    private byte[] fontIndices;

    /**
     * Returns the table font of the first entry whose slot equals i, or null if none does.
     */
    public final Font getFont(int i) {
        int count = glyphIds.length;

        for (int j = 0; j < count; j++) {
            if (fontIndices[j] == i)
                return Font.getFont(glyphIds[j]);
        }

        return null;
    }

    @Override
    public final void readFrom(DataReader reader) {
        names = reader.readStringArray();
        
        int count = reader.readInt();
        glyphIds = new short[count];
        fontIndices = new byte[count];
        for (int c = 0; c < count; c++) {
            // Values are narrowed to short and byte. Larger values wrap.
            glyphIds[c] = (short) reader.readInt();
            fontIndices[c] = (byte) reader.readByte();
        }
    }
}
