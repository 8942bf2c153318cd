package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * An emitter's entry in a level (GameActivity's EmitterSpec): count is its direction, 0..3 into
 * SpriteBatch.dirOffsets and 4..7 the same mirrored; delay the pool index of its Emitter prototype
 * (149 when an emitter has no entry).
 */
public final class TileSpec extends PoolableNode
{
    /**
     * Read as an int, then delay as a short, in that order.
     */
    public int count;
    public int delay;

    @Override
    public final void readFrom(DataReader reader)
    {
        this.count = reader.readInt();
        this.delay = reader.readShort();
    }
}
