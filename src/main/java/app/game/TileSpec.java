package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * An emitter's entry in a level (GameActivity's EmitterSpec): direction is 0..3 into
 * SpriteBatch.dirOffsets and 4..7 the same mirrored; prototype the pool index of its Emitter
 * prototype (149 when an emitter has no entry).
 */
public final class TileSpec extends PoolableNode
{
    /**
     * Read as an int, then prototype as a short, in that order.
     */
    public int direction;
    public int prototype;

    @Override
    public final void readFrom(DataReader reader)
    {
        this.direction = reader.readInt();
        this.prototype = reader.readShort();
    }
}
