package mojo;

/**
 * A numbered list of sprite frames, each an entry of the "figure" atlas, with the anchor: the point
 * of a frame, in pixels from its top-left corner, that is placed on a sprite's position. Sprite
 * batches draw frames by atlas entry. The tables come from the asset "frames", read on first use:
 * u16 count, then per table short anchorX, short anchorY and a short array of atlas entries.
 */
public final class FrameTable {
    private static FrameTable[] tables;

    /** Atlas entry of each frame. */
    public short[] frames;
    /** x, y of the anchor. */
    public final short[] anchor = new short[2];

    public static FrameTable get(int id) {
        if (tables == null) {
            DataReader in = ArrayUtils.openStream("frames");
            FrameTable[] all = new FrameTable[in.readUnsignedShort()];
            for (int i = 0; i < all.length; i++) {
                FrameTable t = new FrameTable();
                t.anchor[0] = (short) in.readShort();
                t.anchor[1] = (short) in.readShort();
                t.frames = in.readShortArray();
                all[i] = t;
            }
            in.close();
            tables = all;
        }
        return tables[id];
    }

    /** The atlas the frames are entries of. */
    public static FigureAsset currentSheet() {
        return FigureAsset.get("figure");
    }

    public int frameAt(int i) {
        return frames[i];
    }

    public int getFrame(int i) {
        return frameAt(i);
    }
}
