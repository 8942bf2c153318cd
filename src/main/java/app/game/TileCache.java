/*
 * A fixed table of up to 11 rectangles, each tagged with a value; findTile returns the value of
 * the first rectangle that contains a point, or -1 when none does. addTile appends in order, and
 * callers empty the table by setting count to 0.
 */
package app.game;

public final class TileCache {
    int count;
    private short[] entries;

    public TileCache() {
        entries = new short[66];
    }

    // each entry takes six shorts: value, x, y, width, height, flags
    private void writeEntry(int index, int value, int x, int y, int w, int h) {
        // Values and coordinates are stored as shorts, so they keep only their low 16 bits.
        int base = index * 6;
        entries[base] = (short) value;
        entries[base + 1] = (short) x;
        entries[base + 2] = (short) y;
        entries[base + 3] = (short) w;
        entries[base + 4] = (short) h;
        entries[base + 5] = 1;
    }

    private boolean containsPoint(int index, int x, int y) {
        int base = index * 6;
        short left = entries[base + 1];
        short top = entries[base + 2];
        short w = entries[base + 3];
        short h = entries[base + 4];

        // The right and bottom edges are exclusive: left 10 with width 5 covers x from 10 to 14.
        return (entries[base + 5] & 1) != 0
                && x >= left
                && x < left + w
                && y >= top
                && y < top + h;
    }

    public final int findTile(int x, int y) {
        for (int k = 0; k < count; k++) {
            if (containsPoint(k, x, y))
                return entries[k * 6];
        }
        return -1;
    }

    public final void addTile(int value, int x, int y, int w, int h) {
        writeEntry(count, value, x, y, w, h);
        count++;
    }
}
