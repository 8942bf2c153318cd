package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * A gate's entry in a level (GameActivity's GateSpec): walkerMesh is the mesh id of the walkers
 * that trace its route (167 when a gate has no entry), color the route colour 0xRRGGBB, prototype
 * the pool index of the gate's Actor prototype (168 by default).
 */
public final class LevelRecord extends PoolableNode {
    public int walkerMesh;
    public int color;
    public int prototype;

    @Override
    public void readFrom(DataReader input) {
        this.walkerMesh = input.readShort();
        this.color = input.readCompactInt();
        this.prototype = input.readShort();
    }
}
