/*
 * Arranges a group's children in one row or column, splitting the area inside the group's margins
 * into equal cells separated by `gap`. An `axis` of 1 lays the cells out along x and any other
 * value lays them out along y. measureChildren measures each child against an equal share of the
 * limit along the axis and keeps the largest width and height. It then multiplies the size along
 * the axis by the child count and adds the gaps, so every cell is as large as the biggest child.
 */
package mojo.ui;

import mojo.Bounds;

public final class BoxLayout extends Layout
{
    /**
     * 1 lays children out in a row; any other value, such as the 2 used by VERTICAL, stacks them
     * in a column.
     */
    protected int axis;
    /**
     * Pixels between neighbouring cells only, with none before the first or after the last.
     */
    protected int gap;

    // -------------------------------------------------------------------------

    private static final Bounds scratch2;

    public static final BoxLayout VERTICAL;
    public static final BoxLayout HORIZONTAL;

    // -------------------------------------------------------------------------

    static
    {
        scratch2 = new Bounds();

        VERTICAL = new BoxLayout(0, 2);
        HORIZONTAL = new BoxLayout(0, 1);
    }

    /**
     * A row with zero gap.
     */
    public BoxLayout()
    {
        axis = 1;
    }

    public BoxLayout(int gap, int axis)
    {
        this.gap = gap;
        this.axis = axis;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void arrange(WidgetGroup group)
    {
        // Returning here also keeps the cell-size division below from dividing by zero.
        if (group.isEmpty())
        {
            return;
        }

        int x1, y1, width, height;

        if (axis == 1)
        {
            LayoutParams layoutParams = group.layoutParams;

            x1 = group.x + layoutParams.marginLeft;
            y1 = group.y + layoutParams.marginTop;
            width = group.width - layoutParams.marginLeft - layoutParams.marginRight;
            height = group.height - layoutParams.marginTop - layoutParams.marginBottom;

            int numChildren = group.size();
            int currentX = x1;
            // Example: width 100, 3 children, gap 5 gives (100 - 10) / 3 = 30, with cells at x1,
            // x1 + 35 and x1 + 70. The integer division can leave up to numChildren - 1 pixels
            // unused at the end.
            int childWidth = (width - (numChildren - 1) * gap) / numChildren;

            for (int i = 0; i < numChildren; i++)
            {
                Widget child = group.getChild(i);
                // The cell is only an upper bound; place may shrink, align or stretch the child
                // inside it according to its own layout params.
                place(child, currentX, y1, childWidth, height);
                currentX += gap + childWidth;
            }
        }
        else
        {
            LayoutParams layoutParams = group.layoutParams;

            x1 = group.x + layoutParams.marginLeft;
            y1 = group.y + layoutParams.marginTop;
            width = group.width - layoutParams.marginLeft - layoutParams.marginRight;
            height = group.height - layoutParams.marginTop - layoutParams.marginBottom;

            int numChildren = group.size();
            int currentY = y1;
            // Same equal split as the row case, applied to height; the full inner width goes to
            // every child.
            int childHeight = (height - (numChildren - 1) * gap) / numChildren;

            for (int i = 0; i < numChildren; i++)
            {
                Widget child = group.getChild(i);
                place(child, x1, currentY, width, childHeight);
                currentY += gap + childHeight;
            }
        }
    }

    @Override
    public final void measureChildren(WidgetGroup group, Bounds size, int maxWidth, int maxHeight)
    {
        int numChildren = group.size();

        // An empty group measures 0 by 0, which also avoids dividing the limit by zero below.
        if (numChildren == 0)
        {
            size.x = 0;
            size.y = 0;
            return;
        }

        int width = 0, height = 0;

        if (axis == 1)
        {
            // Each child is measured against its share of the space, matching the equal cells
            // arrange hands out; for example 100 across 4 children gives 25 each.
            maxWidth /= numChildren;
        }
        else
        {
            maxHeight /= numChildren;
        }

        for (int i = 0; i < numChildren; i++)
        {
            Widget child = group.getChild(i);
            measure(child, scratch2, maxWidth, maxHeight);

            width = Math.max(width, scratch2.x);
            height = Math.max(height, scratch2.y);
        }

        if (axis == 1)
        {
            // Example: widest child 30, 3 children, gap 5 gives 90 + 10 = 100.
            width *= numChildren;
            width += (numChildren - 1) * gap;
        }
        else
        {
            height *= numChildren;
            height += (numChildren - 1) * gap;
        }

        size.x = width;
        size.y = height;
    }
}
