/*
 * A pooled sprite that draws one frame of a shared MeshPart through its transform. readFrom()
 * loads the part by id after the base sprite data. attachChild() takes the part from a template
 * and zeroes the offsets, frame, phase and shapeFrame. copy() obtains a pooled instance from the
 * static template.
 */
package app.game;

import mojo.DataReader;
import mojo.MeshPart;
import mojo.PoolableNode;

public final class ItemSprite extends Sprite
{
    private static PoolableNode template = new ItemSprite();

    private int offsetX;
    private int offsetY;
    private int frame;
    private int phase;
    MeshPart shape;
    int shapeFrame;

    @Override
    public final void readFrom(DataReader in)
    {
        super.readFrom(in);
        shape = MeshPart.getPart(in.readUnsigned());
    }

    @Override
    public final void attachChild(PoolableNode template)
    {
        ItemSprite other = (ItemSprite) template;
        shape = other.shape;
        offsetX = 0;
        offsetY = 0;
        frame = 0;
        phase = 0;
        shapeFrame = 0;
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
    public final void render()
    {
        // shapeFrame is the frame of the shared part; the position travels in transform.
        if (!visible)
        {
            return;
        }
        shape.drawRange(shapeFrame, transform);
    }
}
