/*
 * Sprite subtype that carries an image id and draws that image at its position on each render
 * while visible. readFrom reads the base sprite state, then the id, and resolves the Image once.
 * copy passes the static prototype and this sprite to obtainWith. attachChild takes the id, the
 * image and the base state from another AnimatedSprite.
 */
package app.game;

import mojo.DataReader;
import mojo.Image;
import mojo.PoolableNode;

public final class AnimatedSprite extends Sprite
{
    private static PoolableNode prototype;

    private int imageId;
    private Image image;

    @Override
    public final void readFrom(DataReader reader)
    {
        super.readFrom(reader);
        this.imageId = reader.readInt();
        this.image = Image.get(this.imageId);
    }

    @Override
    public final void attachChild(PoolableNode source)
    {
        AnimatedSprite from = (AnimatedSprite) source;
        // The image is copied before the base state, mirroring readFrom.
        this.imageId = from.imageId;
        this.image = from.image;
        super.copyFrom(from);
    }

    @Override
    public final void render()
    {
        // An invisible sprite skips both the translation and the draw.
        if (!visible) {
            return;
        }
        transform.setTranslate(posX, posY);
        this.image.draw(this.transform);
    }

    @Override
    public final PoolableNode createNode()
    {
    	return new AnimatedSprite();
    }

    @Override
    public final PoolableNode copy()
    {
        return obtainWith(prototype, this);
    }

    static 
    {
    	prototype = new AnimatedSprite();
    }
}
