/*
 * A widget holding an ordered, growable array of children, painted first to last so that later
 * children sit on top, and hit-tested last to first. Sizing and positioning go to a Layout, by
 * default the shared horizontal BoxLayout: measure calls measureChildren and requestLayout calls
 * arrange. Adding a child sets its parent. remove and clear unset the parent and call
 * Container.resetFocus, so the root can drop focus from an inactive widget.
 */
package mojo.ui;

import mojo.ArrayUtils;
import mojo.Bounds;

public class WidgetGroup extends Widget
{
    private static final Widget[] EMPTY_CHILDREN = new Widget[0];

    /**
     * Number of used slots at the front of `children`; slots past it are null or not yet used.
     */
    protected int childCount;
    /**
     * Starts as a shared empty array, which ensureCapacity replaces before the first write.
     */
    protected Widget[] children = EMPTY_CHILDREN;
    protected Layout layout = BoxLayout.HORIZONTAL;

    private void ensureCapacity(int minCapacity)
    {
        if (children.length < minCapacity)
        {
            int newCapacity = growCapacity(children.length, minCapacity);
            Widget[] newArray = new Widget[newCapacity];
            Widget[] oldArray = children;

            // Every old slot is copied, so the order and the count are unchanged.
            ArrayUtils.copy(oldArray, 0, newArray, 0, oldArray.length);

            children = newArray;
        }
    }

    // Adds a quarter of the current capacity as headroom, rounded up to a multiple of four
    private static int growCapacity(int currentCapacity, int minCapacity)
    {
        // + binds tighter than &, so the mask rounds min + 3 + current/4 down to a multiple of
        // four, which is never below minCapacity. For example, current 8 and min 9 give 14, then
        // 12; current 0 and min 1 give 4.
        return minCapacity + 3 + (currentCapacity / 4) & ~0x3;
    }

    @Override
    public void render()
    {
        paintChildren();
    }

    @Override
    public void measure(Bounds size, int maxWidth, int maxHeight)
    {
        layout.measureChildren(this, size, maxWidth, maxHeight);
    }

    public final void setLayout(Layout newLayout)
    {
        layout = newLayout;
    }

    public final void add(Widget widget)
    {
        // add does not detach the widget from any previous group; addOnTop does that first.
        ensureCapacity(childCount + 1);

        children[childCount++] = widget;
        widget.setParent(this);
    }

    /**
     * Adds the widget as the last child, drawn over the others, taking it out of any group first.
     */
    public final void addOnTop(Widget widget)
    {
        widget.remove();
        add(widget);
    }

    public final void insert(Widget widget)
    {
        ensureCapacity(childCount + 1);

        if (childCount > 0)
        {
            // Shifts every child up one slot; index 0 paints first, so the inserted widget sits
            // underneath the rest.
            ArrayUtils.copy(children, 0, children, 1, childCount);
        }

        children[0] = widget;
        childCount++;
        widget.setParent(this);
    }

    public final void remove(Widget widget)
    {
        for (int i = 0; i < childCount; i++)
        {
            // Matches by identity, and only the first match is removed.
            if (widget == children[i])
            {
                Widget child = children[i];
                childCount--;

                if (i != childCount)
                {
                    // Closing the gap this way keeps the remaining children in order.
                    ArrayUtils.copy(children, i + 1, children, i, childCount - i);
                }

                // Clears the vacated last slot so the array drops its reference to the removed
                // child.
                children[childCount] = null;
                child.setParent(null);
                Container.resetFocus(this);

                return;
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public Widget findAt(int x, int y)
    {
        // Walks from the last child so the topmost hit wins, and recurses into it; when nothing is
        // hit, the group itself is returned.
        for (int i = childCount - 1; i >= 0; --i)
        {
            Widget child = children[i];

            if (child.isVisibleAndEnabled() && child.contains(x, y))
            {
                return child.findAt(x, y);
            }
        }

        return this;
    }

    @Override
    public void requestLayout()
    {
        // An empty group skips arranging entirely.
        if (childCount > 0)
        {
            layout.arrange(this);
        }
    }

    public final Widget getChild(int index)
    {
        // Only indexes from 0 to size() - 1 hold children; a higher index within the array's
        // capacity returns null.
        return children[index];
    }

    public boolean isEmpty()
    {
        return (childCount == 0);
    }

    @Override
    public void tick()
    {
        Widget head = null;

        // Links the children in array order through their `next` fields before any tick runs.
        for (int i = childCount - 1; i >= 0; --i)
        {
            Widget child = children[i];
            child.next = head;
            head = child;
        }

        // Walk a linked snapshot so children removed while ticking are skipped
        for (Widget t = head; t != null; t = t.next)
        {
            // remove and clear null the parent, so a child taken out by an earlier tick in this
            // pass is skipped.
            if (t.parent != null)
            {
                t.tick();
            }
        }
    }

    @Override
    public void onStart()
    {
        for (int i = 0; i < childCount; i++)
        {
            children[i].onStart();
        }
    }

    public final int size()
    {
        return childCount;
    }

    public final void clear()
    {
        // Focus is reset once after all the parents are cleared, not once for each child.
        for (int i = 0; i < childCount; i++)
        {
            children[i].setParent(null);
            children[i] = null;
        }

        childCount = 0;
        Container.resetFocus(this);
    }

    protected final void paintChildren()
    {
        for (int i = 0; i < childCount; i++)
        {
            Widget child = children[i];

            // Hidden or disabled children are skipped; isVisibleAndEnabled decides which.
            if (child.isVisibleAndEnabled())
            {
                child.render();
            }
        }
    }

    public final Layout getLayout()
    {
        return layout;
    }
}
