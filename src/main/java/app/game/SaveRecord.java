package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * A level's layout: level is its width and score its height in tiles, payload one tile type per
 * tile, row by row: 0 wall, 2 emitter, 3 gate, 4 and 5 props, any other floor (1 is floor that
 * routes avoid).
 */
public final class SaveRecord extends PoolableNode {
    public int level;
    public int score;
    public byte[] payload;

    @Override
    public void readFrom(DataReader input) {
        int i = input.readShort();
        this.level = i;
        i = input.readShort();
        this.score = i;
        byte[] buffer = input.readBytes();
        this.payload = buffer;
    }
}
