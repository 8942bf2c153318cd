/*
 * Mutable per-widget layout settings read by Layout.measure and Layout.place: size modes and
 * values, horizontal and vertical alignment codes, inner margins and outer offsets. New instances
 * use size mode 2, which means no explicit size, so the widget measures itself. They also use
 * alignment 0, which place treats as centring. DEFAULT, START and FILL are shared static
 * instances, and FillLayout tells DEFAULT apart by identity.
 */
package mojo.ui;

import mojo.Base;

public final class LayoutParams extends Base
{
    public static final LayoutParams DEFAULT;
    public static final LayoutParams START;
    public static final LayoutParams FILL;

    public int widthMode;
    public int heightMode;
    public int horizontalAlign;
    public int verticalAlign;
    public int marginTop, marginRight, marginBottom, marginLeft;
    public int offsetTop, offsetRight, offsetBottom, offsetLeft;
    public int widthValue, heightValue;

    // -------------------------------------------------------------------------

    static
    {
        DEFAULT = new LayoutParams();

        // START uses code 0 on both axes, and FILL uses code 5, which place reads as stretching to
        // the whole cell.
        START = of(0, 0);
        FILL = of(0x5, 0x5);
    }

    public LayoutParams()
    {
        widthMode = 0x2;
        heightMode = 0x2;
        horizontalAlign = 0x0;
        verticalAlign = 0x0;
    }

    // -------------------------------------------------------------------------

    public static LayoutParams of(int horizontalAlign, int verticalAlign)
    {
        LayoutParams p = new LayoutParams();
        p.horizontalAlign = horizontalAlign;
        p.verticalAlign = verticalAlign;

        return p;
    }

    /**
     * Mode 0 means fixed pixels, capped by the available height.
     */
    public final void setHeight(int height)
    {
        heightValue = height;
        heightMode = 0x0;
    }

    public final void setOffsets(int top, int right, int bottom, int left)
    {
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        offsetLeft = left;
    }

    /**
     * The same inner margin is applied to all four sides.
     */
    public final void setMargins(int margin)
    {
        marginTop = margin;
        marginRight = margin;
        marginBottom = margin;
        marginLeft = margin;
    }

    /**
     * The mode comes from the caller: 0 caps pixels at the available width, 1 reads the value as a
     * percentage, and other values leave the widget to measure itself.
     */
    public final void setWidth(int width, int mode)
    {
        widthValue = width;
        widthMode = mode;
    }
}
