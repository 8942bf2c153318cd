package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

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
