package app.game;

import mojo.Coords;
import mojo.DataReader;
import mojo.PoolableNode;
import mojo.Shape;

public final class ItemSprite extends Sprite
{
    private static PoolableNode template = new ItemSprite();

    private int offsetX;
    private int offsetY;
    private int frame;
    private int phase;
    Shape shape;
    int layer;

    @Override
    public final void readFrom(DataReader in)
    {
        super.readFrom(in);
        int index = in.readUnsigned();
        shape = Shape.get(index);
    }

    @Override
    public final void copyFrom(PoolableNode template)
    {
        // Only the shape comes from the template. Per-instance state is reset to zero.
        ItemSprite other = (ItemSprite) template;
        shape = other.shape;
        offsetX = 0;
        offsetY = 0;
        frame = 0;
        phase = 0;
        layer = 0;
        super.copyFrom(other);
    }

    @Override
    public final PoolableNode createNode()
    {
        return new ItemSprite();
    }

    @Override
    public final PoolableNode copy()
    {
        return obtainWith(template, this);
    }

    /** Draws the shape at this sprite's position. */
    @Override
    public final void release()
    {
        // The position is packed into the shared shape's origin just before drawing, since the
        // shape may be shared between sprites.
        if (!visible)
        {
            return;
        }
        shape.origin = Coords.pack(posX, posY);
        shape.layer = layer;
        shape.draw(transform);
    }
}
