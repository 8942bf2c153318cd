package app.game;

import mojo.DataReader;
import mojo.Image;
import mojo.PoolableNode;
import mojo.geom.FixedMatrix;

public final class AnimatedSprite extends Sprite
{
    private static PoolableNode prototype;

    private int frame;
    private Image spriteNode;

    @Override
    public final void readFrom(DataReader reader)
    {
        super.readFrom(reader);
        // Read after the base fields. The order must match the stream.
        this.frame = reader.readInt();
        this.spriteNode = Image.get(this.frame);
    }

    @Override
    public final void attachChild(PoolableNode source)
    {
        AnimatedSprite from = (AnimatedSprite) source;
        // The frame is copied before the base state, mirroring readFrom.
        this.frame = from.frame;
        this.spriteNode = from.spriteNode;
        super.copyFrom(from);
    }

    @Override
    public final void render()
    {
        // Invisible sprites draw nothing.
        if (!visible) {
            return;
        }
        Image spr;
        spr = this.spriteNode;
        transform.setTranslate(posX, posY);
        FixedMatrix matrix = this.transform;
        spr.draw(matrix);
    }

    @Override
    public final PoolableNode createNode()
    {
    	return new AnimatedSprite();
    }

    @Override
    public final PoolableNode copy()
    {
        // Copies come from the pool, with the prototype as template.
        return obtainWith(prototype, this);
    }

    static 
    {
    	prototype = new AnimatedSprite();
    }
}
