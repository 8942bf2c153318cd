/*
 * Draws autotiled cells through a sprite batch, where each occupied tile owns a batch slot
 * recorded in slots, with -1 for none. Adding or clearing a tile updates its slot. It then
 * re-picks the frame and direction for that tile and each occupied neighbour in the 3x3 block,
 * using the palette entry chosen by the map's neighbour mask. The batch is flushed once
 * afterwards.
 */
package app.game;

import mojo.FrameTable;
import mojo.util.MathUtil;

public final class TileRenderer extends Sprite {
    Level map;
    int tint;
    int columns;
    int rows;
    FrameTable flippedLookup;
    FrameTable plainLookup;
    int spriteFrame;
    short[] slots;
    PaletteEntry[] palette;
    SpriteBatch batch = new SpriteBatch();

    private void refreshNeighborhood(int tile) {
        int cols = columns;
        int col = (tile % cols) - 1;
        // Top-left corner of the 3x3 block, which is then clipped to the grid. Example: with 10
        // columns and 8 rows, tile 0 gives col and row -1, so only cells 0, 1, 10 and 11 are
        // refreshed, and skip = 10 - 2 = 8 carries cell 2 on to 10.
        int row = (tile / cols) - 1;

        int minCol = Math.max(col, 0);
        int minRow = Math.max(row, 0);
        int maxCol = Math.min(col + 2, columns - 1);
        int maxRow = Math.min(row + 2, rows - 1);

        int stride = columns;
        int skip = stride - (maxCol - minCol + 1);
        int cell = minCol + minRow * stride;

        for (; minRow <= maxRow; minRow++) {
            for (int k = minCol; k <= maxCol; k++) {
                refreshCell(cell);
                cell++;
            }
            cell += skip;
        }
    }

    public final void refreshTile(int tile) {
        int x = (tile % columns) * 60 + 30;
        int y = (tile / columns) * 60 + 30;
        int slot = batch.addSprite(x, y, 0, tint, spriteFrame);
        slots[tile] = (short) slot;
        refreshNeighborhood(tile);
        batch.flush();
    }

    public final void clearTile(int tile) {
        short slot = slots[tile];
        batch.remove(slot);
        slots[tile] = -1;
        refreshNeighborhood(tile);
        batch.flush();
    }

    final void refreshCell(int tile) {
        short slot = slots[tile];
        if (slot == -1)
            return;

        int neighborMask = map.getNeighborMask(tile);
        PaletteEntry entry = palette[neighborMask];

        // With no matching entry, frame 0 and direction 0 are used.
        int frameIndex = 0;
        byte direction = 0;

        if (entry != null) {
            int last = entry.frames.length - 1;
            // One random pick indexes both arrays, so a frame always goes with its own direction.
            int pick = MathUtil.random() % (last + 1);
            frameIndex = entry.frames[pick];
            direction = entry.directions[pick];
        }

        // Map flag bit 8 picks the flipped frame table.
        FrameTable lookup = (map.flagsAt(tile) & 8) != 0 ? flippedLookup : plainLookup;
        int renderFrame = lookup.frameAt(frameIndex);

        batch.setFrame(slot, renderFrame);
        batch.setDirection(slot, direction);
    }

    @Override
    public final void render() {
        // The batch is drawn after props, and effectSprites is drawn afterwards.
        Level.props.draw();
        batch.draw();
        Level.effectSprites.draw();
    }
}
