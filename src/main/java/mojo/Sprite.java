/*
 * Base for drawables that set a renderer transform through GlRenderer and then call refresh to
 * draw. Every draw path sets the transform before calling refresh. Width, height and color are
 * public state that the alignment math and subclasses read.
 */
package mojo;

import mojo.geom.FixedMatrix;
import mojo.geom.Matrix;
import mojo.geom.Transform;

public abstract class Sprite extends Base {
    private static final FixedMatrix tempFixedMatrix = new FixedMatrix();
    private static final Matrix tempMatrix = new Matrix();

    /**
     * color starts at -1, with all bits set.
     */
    public int width, height, color = -1;

    protected abstract void refresh();

    public final void setPositionAligned(float x, float y, int align) {
        // Flag 0x10 centers horizontally and takes precedence over 0x02, which right-aligns; 0x20
        // and 0x08 do the same vertically. For example, width 51 with x 100 and flag 0x10 gives 51
        // >> 1 = 25, so x becomes 75.
        if ((align & 0x10) != 0) {
            x -= (float) (width >> 1);
        } else if ((align & 0x02) != 0) {
            x -= (float) width;
        }
        if ((align & 0x20) != 0) {
            y -= (float) (height >> 1);
        } else if ((align & 0x08) != 0) {
            y -= (float) height;
        }
        GlRenderer.translate(x, y);
        refresh();
    }

    public void setColor(int c) {
        color = c;
    }

    public void setColorPacked(int argb, int additive) {
        color = Graphics.makeColor(argb, additive);
    }

    public final void draw(Transform matrix) {
        GlRenderer.setTransform(matrix);
        refresh();
    }

    public final void draw(Matrix matrix) {
        GlRenderer.setMatrix(matrix);
        refresh();
    }

    public final void draw(FixedMatrix matrix) {
        GlRenderer.setFixedMatrix(matrix);
        refresh();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }
}
