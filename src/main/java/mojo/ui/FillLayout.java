/*
 * Gives every child the whole area inside the group's margins, stacking the children on top of
 * each other, and lets place align or stretch each one within that area. A child whose
 * layoutParams is the shared DEFAULT instance is skipped and keeps its previous bounds.
 * measureChildren ignores the children and claims the full size offered.
 */
package mojo.ui;

import mojo.Bounds;

public final class FillLayout extends Layout
{
    @Override
    public final void arrange(WidgetGroup group)
    {
        LayoutParams layoutParams = group.layoutParams;

        int startX = group.x + layoutParams.marginLeft;
        int startY = group.y + layoutParams.marginTop;
        int remainW = group.width - layoutParams.marginLeft - layoutParams.marginRight;
        int remainH = group.height - layoutParams.marginTop - layoutParams.marginBottom;

        int n = group.size();

        for (int i = 0; i < n; ++i)
        {
            Widget widget = group.getChild(i);

            // This is an identity check, so a separate LayoutParams with the same values as
            // DEFAULT is still placed.
            if (widget.layoutParams != LayoutParams.DEFAULT)
            {
                place(widget, startX, startY, remainW, remainH);
            }
        }
    }

    @Override
    public final void measureChildren(WidgetGroup group, Bounds size, int maxWidth, int maxHeight)
    {
        size.x = maxWidth;
        size.y = maxHeight;
    }
}
