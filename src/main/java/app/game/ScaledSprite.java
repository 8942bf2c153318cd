package app.game;

import android.opengl.GLES20;
import mojo.DataReader;
import mojo.GlRenderer;
import mojo.Image;
import mojo.PoolableNode;
import mojo.VertexBuffer;

public final class ScaledSprite extends Sprite
{
    private static PoolableNode template = new ScaledSprite();

    private Image sprite;
    private VertexBuffer quadBuffer;
    private short scaleX;
    private short scaleY;

    int variant;

    public ScaledSprite()
    {
        // The scale defaults to 1. Values read later are truncated to 16 bits.
        scaleX = 1;
        scaleY = 1;
    }

    @Override
    public final void readFrom(DataReader in)
    {
        super.readFrom(in);
        variant = in.readUnsigned();
        // Each scale is present only when its flag is set, so an absent one keeps its current
        // value.
        if (in.readBoolean())
        {
            scaleX = (short) in.readInt();
        }
        if (in.readBoolean())
        {
            scaleY = (short) in.readInt();
        }
    }

    @Override
    public final void attachChild(PoolableNode template)
    {
        ScaledSprite other = (ScaledSprite) template;
        // Copy the variant and the scale
        variant = other.variant;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        super.copyFrom(other);
    }

    @Override
    public final PoolableNode createNode()
    {
        return new ScaledSprite();
    }

    @Override
    public final PoolableNode copy()
    {
        return obtainWith(template, this);
    }

    /** Draws this sprite, as a textured quad when a scale above 1 is set. */
    @Override
    public final void render()
    {
        // A scale of 1 or less on both axes, including zero or negative, takes the plain image
        // path. Otherwise the sprite is drawn from the quadBuffer vertices with the sprite's texture
        // at the packed position.
        if (scaleX > 1 || scaleY > 1)
        {
            GlRenderer.translateFixed(posX, posY);
            GlRenderer.bindTexture(sprite.texture);
            GlRenderer.setFixedMatrix(transform);
            GlRenderer.bindBuffer(quadBuffer, 0);
            GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        else
        {
            transform.setTranslate(posX, posY);
            sprite.draw(transform);
        }
    }
}
