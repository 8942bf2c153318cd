/*
 * Base for drawables that hold position, scale and rotation in 16.16 fixed point, with rotation
 * kept as a cosine and sine pair rather than an angle. Each setter writes its fields and refreshes
 * the matching half of the FixedMatrix transform, either the translation or the scale-rotate part.
 * readFrom and copyFrom set all fields first and then rebuild the whole matrix. Subclasses
 * override render to draw.
 */
package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;
import mojo.geom.FixedMatrix;

public class Sprite extends PoolableNode {
    Sprite link;
    protected int posX;
    protected int posY;
    protected int layer;
    protected int time;
    protected FixedMatrix transform;
    protected int scaleX;
    protected int scaleY;
    /**
     * Cosine and sine of the rotation, scaled so 0x10000 is 1.0; the defaults mean no rotation.
     */
    protected int cos;
    protected int sin;
    protected int id;
    protected boolean visible;

    public Sprite() {
        transform = new FixedMatrix();
        scaleX = 0x10000;
        scaleY = 0x10000;
        cos = 0x10000;
        sin = 0;
        // id stays -1 unless readFrom or copyFrom sets it.
        id = -1;
        visible = true;
    }

    private void updateTransform() {
        transform.setTranslate(posX, posY);
        transform.setScaleRotate(cos, sin, scaleX, scaleY);
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        transform.setScaleRotate(cos, sin, scaleX, scaleY);
    }

    protected final void copyFrom(Sprite other) {
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        cos = other.cos;
        sin = other.sin;
        posX = other.posX;
        posY = other.posY;
        layer = other.layer;
        id = other.id;
        time = other.time;
        visible = other.visible;
        // The transform object is not shared; it is rebuilt from the copied values, and link is
        // not copied.
        updateTransform();
    }

    @Override
    public void readFrom(DataReader reader) {
        scaleX = reader.readInt();
        scaleY = reader.readInt();
        int angle = FixedTrig.toRadians(reader.readInt());
        // A zero angle sets the exact identity values instead of calling cos and sin.
        if (angle == 0) {
            sin = 0;
            cos = 0x10000;
        } else {
            cos = FixedTrig.cos(angle);
            sin = FixedTrig.sin(angle);
        }
        posX = reader.readInt();
        posY = reader.readInt();
        id = reader.readInt();
        // time comes from a single byte.
        time = reader.readByte();
        visible = reader.readBoolean();
        updateTransform();
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        transform.setTranslate(x, y);
    }

    public final void setRotation(int cos, int sin, int scale) {
        this.cos = cos;
        this.sin = sin;
        // The scale applies to X only; Y is reset to 1.0.
        scaleX = scale;
        scaleY = 0x10000;
        transform.setScaleRotate(cos, sin, scaleX, scaleY);
    }

    public final void setScale(int scale) {
        setScale(scale, scale);
    }

    /**
     * Keeps the current scale and leaves the translation alone.
     */
    public final void setAngle(int angle) {
        cos = FixedTrig.cos(angle);
        sin = FixedTrig.sin(angle);
        transform.setScaleRotate(cos, sin, scaleX, scaleY);
    }

    public void render() {
    }

    public final void setTime(int time) {
        this.time = time;
    }

    public final int getLayer() {
        return layer;
    }

    public final void resetLayer() {
        layer = 5;
    }

    /**
     * Clears the rotation but keeps the scale and position.
     */
    public final void resetTransform() {
        cos = 0x10000;
        sin = 0;
        transform.setScaleRotate(cos, sin, scaleX, scaleY);
    }
}
