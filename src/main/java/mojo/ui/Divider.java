/*
 * Horizontal rule across the laid-out width at the widget's top edge, drawn as a one-pixel line or
 * as a band `thickness` rows tall. It measures as wide as allowed, capped by maxWidth, and exactly
 * `thickness` tall.
 */
package mojo.ui;

import mojo.Bounds;

public final class Divider extends Widget
{
    public int color;
    private int thickness;
    private int maxWidth;

    public Divider()
    {
        maxWidth = Integer.MAX_VALUE;
        thickness = 1;
        color = -1;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        int l = x;
        int t = y;
        int r = l + width;

        int th = thickness;

        // A single pixel row is drawn as a line; thicker dividers fill a rectangle of width r - l.
        if (th == 1)
        {
            drawLine(color, l, t, r, t);
        }
        else
        {
            fillRect(color, l, t, r - l, th);
        }
    }

    @Override
    public final void measure(Bounds size, int width, int height)
    {
        // maxWidth starts at Integer.MAX_VALUE, so the offered width passes through unchanged
        // unless maxWidth is lowered.
        size.x = Math.min(width, maxWidth);
        size.y = thickness;
    }
}
