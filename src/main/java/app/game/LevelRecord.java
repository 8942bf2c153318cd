package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * A gate's entry in a level (GameActivity's GateSpec): seed is the mesh id of the walkers that
 * trace its route (167 when a gate has no entry), modules the route colour 0xRRGGBB, mutations the
 * pool index of the gate's Actor prototype (168 by default).
 */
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
