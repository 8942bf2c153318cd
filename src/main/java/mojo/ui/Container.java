/*
 * Routes pointer and key input from a root panel to a single focused widget. A press picks the
 * target by hit-testing and then climbing to the nearest focusable widget. A drag picks a target
 * only when nothing is focused yet. Other events go to whatever the last press, drag or setFocused
 * chose. `focused` equal to the container itself means nothing is focused, and the events are
 * dropped. WidgetGroup calls resetFocus after removals so the root gives up focus on a widget that
 * is no longer active.
 */
package mojo.ui;

public class Container extends WidgetGroup
{
    /**
     * Never null, because setFocused maps null back to this container.
     */
    public Widget focused;

    public Container()
    {
        setFocusable(true);
        focused = this;
    }

    // -------------------------------------------------------------------------

    static void resetFocus(Widget widget)
    {
        {
            // Climbs to the topmost ancestor; only that root's focus is checked, and only if the
            // root is itself a Container.
            Widget root = widget;
            while (root.parent != null)
            {
                root = root.parent;
            }

            widget = root;
        }

        if (widget instanceof Container)
        {
            Container container = (Container) widget;
            Widget child = container.focused;

            // A focused widget that no longer reports itself active is dropped, returning focus to
            // the root.
            if (!child.isActive())
            {
                container.setFocused(null);
            }
        }
    }

    private Widget findFocusTarget(int x, int y)
    {
        // The constructor marks the container focusable, which gives the climb below a focusable
        // widget to stop at.
        Widget widget = findAt(x, y);

        if (widget != null)
        {
            while (!widget.isFocusable())
            {
                widget = widget.focusParent();
            }

            return widget;
        }

        return this;
    }

    @Override
    public final void onChar(char key)
    {
        if (focused != this)
        {
            focused.onChar(key);
        }
    }

    @Override
    public final void onDrag(int mouseX, int mouseY)
    {
        // A drag that starts with nothing focused adopts the widget under the pointer.
        if (focused == this)
        {
            focused = findFocusTarget(mouseX, mouseY);
        }

        if (focused != this)
        {
            focused.onDrag(mouseX, mouseY);
        }
    }

    @Override
    public void onKeyRelease(int keyCode)
    {
        if (focused != this)
        {
            focused.onKeyRelease(keyCode);
        }
    }

    @Override
    public final void onPress(int mouseX, int mouseY)
    {
        // Every press replaces the previous focus, clearing it when nothing focusable below the
        // container is hit.
        focused = findFocusTarget(mouseX, mouseY);

        if (focused != this)
        {
            focused.onPress(mouseX, mouseY);
        }
    }

    @Override
    public void onRelease(int mouseX, int mouseY)
    {
        if (focused != this)
        {
            focused.onRelease(mouseX, mouseY);
        }
    }

    @Override
    public final void onKeyPress(int keyCode)
    {
        if (focused != this)
        {
            focused.onKeyPress(keyCode);
        }
    }

    public final void setFocused(Widget widget)
    {
        focused = (widget == null) ? this : widget;
    }

    public final boolean hasFocus()
    {
        return (focused != this);
    }
}
