package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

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
