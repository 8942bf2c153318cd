package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * A level's layout: width and height in tiles, and tiles one tile type per tile, row by row: 0
 * wall, 2 emitter, 3 gate, 4 and 5 props, any other floor (1 is floor that routes avoid).
 */
public final class SaveRecord extends PoolableNode {
    public int width;
    public int height;
    public byte[] tiles;

    @Override
    public void readFrom(DataReader input) {
        this.width = input.readShort();
        this.height = input.readShort();
        this.tiles = input.readBytes();
    }
}
