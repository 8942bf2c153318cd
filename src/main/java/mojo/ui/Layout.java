/*
 * Base class for layout strategies, holding the shared helpers that size and position one child.
 * measure turns a widget's LayoutParams into a size: explicit width and height modes come first,
 * and the widget's own measure is the fallback. The offset fields are added around the result, and
 * the margin fields are added only around the widget's own measured content. place measures a
 * widget against a cell, aligns or stretches it on each axis, and then calls setBounds. Subclasses
 * override arrange and measureChildren, whose defaults do nothing.
 */
package mojo.ui;

import mojo.Base;
import mojo.Bounds;

public abstract class Layout extends Base
{
    /**
     * Shared by all place calls, so place reads the measured size out of it right after measure
     * fills it.
     */
    private static final Bounds scratch;

    static
    {
        scratch = new Bounds();
    }

    /**
     * Mode 0 caps the raw pixels at maxSize, and mode 1 takes a percentage, so 50 of 300 gives
     * 150. Any other mode, such as the default 2, returns 0, which measure reads as no explicit
     * size.
     */
    private static int computeSize(int mode, int rawValue, int maxSize)
    {
        switch (mode)
        {
            case 0x0:
            {
                return Math.min(rawValue, maxSize);
            }
            case 0x1:
            {
                return (maxSize * rawValue) / 100;
            }
        }

        return 0;
    }

    public static void place(Widget widget, int sx, int sy, int maxWidth, int maxHeight)
    {
        Bounds measured = scratch;
        measure(widget, measured, maxWidth, maxHeight);

        LayoutParams style = widget.layoutParams;
        int finalWidth = measured.x;
        int finalHeight = measured.y;

        // finalWidth and finalHeight only drive the alignment offsets below; the size handed to
        // setBounds comes from the measured values.
        if (finalWidth > maxWidth || finalHeight > maxHeight)
        {
            finalWidth = Math.min(maxWidth, finalWidth);
            finalHeight = Math.min(maxHeight, finalHeight);
        }

        int offsetX = sx;
        // The measured size includes the offsets that measure added, so they are subtracted to get
        // the widget's own width.
        int offsetW = measured.x - style.offsetLeft - style.offsetRight;

        // 1 keeps the widget at the left edge, 2 puts it against the right, 0 centres it, and 5
        // stretches it to the cell width minus offsets. For example, cell 100 and width 40 centred
        // gives sx + 30. Any other code returns without setBounds, so the widget keeps its old
        // bounds.
        switch (style.horizontalAlign)
        {
            case 0x1:
            {
                break;
            }
            case 0x2:
            {
                offsetX = sx + maxWidth - finalWidth;
                break;
            }
            case 0x0:
            {
                offsetX = sx + (maxWidth - finalWidth) / 2;
                break;
            }
            case 0x5:
            {
                offsetW = maxWidth - style.offsetLeft - style.offsetRight;
                break;
            }
            default:
            {
                return;
            }
        }

        int offsetY = sy;
        int offsetH = measured.y - style.offsetBottom - style.offsetTop;

        // 3 keeps the widget at the top, 4 puts it at the bottom, 0 centres it and 5 stretches it;
        // any other code leaves the bounds untouched.
        switch (style.verticalAlign)
        {
            case 0x3:
            {
                break;
            }
            case 0x4:
            {
                offsetY = sy + maxHeight - finalHeight;
                break;
            }
            case 0x0:
            {
                offsetY = sy + (maxHeight - finalHeight) / 2;
                break;
            }
            case 0x5:
            {
                offsetH = maxHeight - style.offsetBottom - style.offsetTop;
                break;
            }
            default:
            {
                return;
            }
        }

        // The leading offsets push the widget inward from the aligned position.
        widget.setBounds(offsetX + style.offsetLeft, offsetY + style.offsetTop, offsetW, offsetH);
    }

    public static void measure(Widget widget, Bounds size, int width, int height)
    {
        LayoutParams style = widget.layoutParams;

        // The offsets are outer space added around the final size; the margins are inner space
        // around the widget's measured content.
        int vMargins = style.offsetTop + style.offsetBottom;
        int hMargins = style.offsetLeft + style.offsetRight;

        int vPadding = style.marginTop + style.marginBottom;
        int hPadding = style.marginLeft + style.marginRight;

        // Explicit sizes are computed against the limit with the outer offsets already removed.
        int explicitWidth = computeSize(style.widthMode, style.widthValue, width - hMargins);
        int explicitHeight = computeSize(style.heightMode, style.heightValue, height - vMargins);

        // Example: width 200, offsets 10 + 10 and margins 5 + 5 give the widget 170 to measure in;
        // a reported 100 becomes 110, and then 130 once the offsets are added.
        if (explicitWidth == 0 || explicitHeight == 0)
        {
            widget.measure(size, width - hMargins - hPadding, height - vMargins - vPadding);
            size.x += hPadding;
            size.y += vPadding;
        }

        // An explicit size replaces the measured one and does not get the margins added.
        if (explicitWidth != 0)
        {
            size.x = explicitWidth;
        }

        if (explicitHeight != 0)
        {
            size.y = explicitHeight;
        }

        // Every result includes the offsets, which place subtracts again.
        size.x += hMargins;
        size.y += vMargins;
    }

    public void arrange(WidgetGroup group)
    {

    }

    public void measureChildren(WidgetGroup group, Bounds size, int width, int height)
    {

    }
}
