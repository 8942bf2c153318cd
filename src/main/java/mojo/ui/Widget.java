package mojo.ui;

import mojo.Bounds;
import mojo.EventDispatcher;
import mojo.Graphics;
import mojo.geom.Rects;

/**
 * A rectangle of the screen that draws itself and takes pointer and key input. Widgets form a tree
 * under WidgetGroups. A press goes to the focusable widget under the pointer, and a release inside
 * that widget dispatches an event whose type is the widget's id.
 */
public class Widget extends EventDispatcher
{
    /**
     * Translation added to every drawing position. ScrollPanel lowers offsetY while its children
     * draw.
     */
    public static int offsetX, offsetY;

    private static final Bounds scratch = new Bounds();

    public short x, y, width, height;

    public WidgetGroup parent;
    /**
     * Link of WidgetGroup.tick's snapshot of its children.
     */
    Widget next;

    public LayoutParams layoutParams = LayoutParams.DEFAULT;

    public boolean visible = true;
    /**
     * Set from a press until the release.
     */
    public boolean highlighted;

    private int id;
    private boolean enabled = true;
    private boolean focusable;

    // -------------------------------------------------------------------------

    public void render()
    {

    }

    /**
     * Stores the natural size in size.x and size.y. The default is the current size.
     */
    public void measure(Bounds size, int maxWidth, int maxHeight)
    {
        size.x = width;
        size.y = height;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        this.x = (short) x;
        this.y = (short) y;
        width = (short) w;
        height = (short) h;

        requestLayout();
    }

    /**
     * The returned object is shared by all widgets and is overwritten by the next call.
     */
    public final Bounds getBounds()
    {
        scratch.set(x, y, width, height);
        return scratch;
    }

    public final boolean contains(int x, int y)
    {
        return Rects.contains(x, y, this.x, this.y, width, height);
    }

    public Widget findAt(int x, int y)
    {
        return this;
    }

    /**
     * Places the children again inside the current bounds. A single widget has none.
     */
    public void requestLayout()
    {

    }

    /**
     * One frame step.
     */
    public void tick()
    {

    }

    public void onStart()
    {

    }

    public void pause()
    {

    }

    // -------------------------------------------------------------------------

    public void onPress(int x, int y)
    {
        highlighted = true;
    }

    public void onDrag(int x, int y)
    {

    }

    /**
     * A release outside the widget, such as the (-1, -1) ScrollPanel sends after a scroll, only
     * ends the press.
     */
    public void onRelease(int x, int y)
    {
        highlighted = false;

        if (contains(x, y))
        {
            dispatchEvent(id, null);
        }
    }

    public void onKeyPress(int keyCode)
    {

    }

    public void onKeyRelease(int keyCode)
    {

    }

    public void onChar(char c)
    {

    }

    /**
     * Returns whether the widget uses the key itself, so that the screen does not move focus with
     * it.
     */
    public boolean onKeyDown(int keyCode)
    {
        return false;
    }

    /**
     * Whether bit keyCode of mask is set.
     */
    protected static boolean matchesKey(int keyCode, int mask)
    {
        return ((1 << keyCode) & mask) != 0;
    }

    // -------------------------------------------------------------------------

    public final void setParent(WidgetGroup group)
    {
        parent = group;
    }

    public final WidgetGroup getParent()
    {
        return parent;
    }

    public final Widget getRoot()
    {
        Widget root = this;

        while (root.parent != null)
        {
            root = root.parent;
        }

        return root;
    }

    /**
     * The widget that takes a press when this one is not focusable.
     */
    public Widget focusParent()
    {
        return parent;
    }

    public final boolean isAttached()
    {
        return parent != null;
    }

    /**
     * Takes the widget out of its group. Returns whether it was in one.
     */
    public final boolean remove()
    {
        WidgetGroup group = parent;

        if (group == null)
        {
            return false;
        }

        group.remove(this);
        return true;
    }

    // -------------------------------------------------------------------------

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isVisibleAndEnabled()
    {
        return visible && enabled;
    }

    /**
     * Whether the widget is shown and can take input: it and every group above it are visible and
     * enabled, and the top of its tree is a Container.
     */
    public boolean isActive()
    {
        Widget widget = this;

        while (widget.isVisibleAndEnabled())
        {
            if (widget.parent == null)
            {
                return widget instanceof Container;
            }

            widget = widget.parent;
        }

        return false;
    }

    public final boolean isFocusable()
    {
        return focusable;
    }

    public final void setFocusable(boolean focusable)
    {
        this.focusable = focusable;
    }

    public final int getId()
    {
        return id;
    }

    public final void setId(int id)
    {
        this.id = id;
    }

    public final LayoutParams getLayoutParams()
    {
        return layoutParams;
    }

    public final void setLayoutParams(LayoutParams params)
    {
        layoutParams = params;
    }

    // -------------------------------------------------------------------------

    protected static void fillRect(int color, int x, int y, int w, int h)
    {
        Graphics.fillRect(color, x + offsetX, y + offsetY, w, h);
    }

    protected static void drawLine(int color, int x1, int y1, int x2, int y2)
    {
        Graphics.drawLine(color, x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }
}
