package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

public final class LevelRecord extends PoolableNode {
    public int seed;
    public int modules;
    public int mutations;

    @Override
    public void readFrom(DataReader input) {
        int i = input.readShort();
        this.seed = i;
        i = input.readCompactInt();
        this.modules = i;
        i = input.readShort();
        this.mutations = i;
    }
}
