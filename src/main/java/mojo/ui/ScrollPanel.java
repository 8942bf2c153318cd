/*
 * A vertically scrolling list whose children are stacked by a shared vertical BoxLayout over their
 * full content height, with scrollOffset shifting both drawing and input. findAt returns the panel
 * itself, so it receives all pointer events. It forwards press, drag and release to one child
 * chosen at press time, with y translated into content coordinates. A drag that moves the content
 * more than 6 pixels becomes a scroll, and on release the last drag velocity passes to tick, which
 * moves the offset and slows it each tick. A thin scrollbar shows during motion and for a short
 * time afterwards.
 */
package mojo.ui;

import mojo.Bounds;
import mojo.Graphics;
import mojo.NativeBridge;
import mojo.util.MathUtil;

public final class ScrollPanel extends WidgetGroup
{
    /**
     * One vertical, zero-gap layout shared by every instance.
     */
    private static final BoxLayout sharedLayout;

    /**
     * The child that took the press; it receives the matching drags and the release, and is
     * cleared on release or on the next press.
     */
    private Widget scrollTarget;
    private boolean dragging;
    private boolean pressed;
    private boolean clipChildren;
    /**
     * The visible viewport in content coordinates, rebuilt on each render for culling.
     */
    private Bounds bounds;
    /**
     * Tick count until which the scrollbar stays visible.
     */
    private int scrollbarFadeTime;
    /**
     * Full height of the children, recorded by measure before the reported size is clipped to the
     * limits.
     */
    private int contentHeight;
    /**
     * Pixels scrolled from the top, kept within 0..contentHeight - height by onDrag and tick.
     */
    private int scrollOffset;
    // Velocities are fixed-point values with 16 fractional bits
    private int velocity;
    private int lastY;
    /**
     * deltaY * 32768 is half of deltaY in this 16.16 form, so a release flings at half the last
     * per-event movement.
     */
    private int dragVelocity;

    static
    {
        sharedLayout = new BoxLayout(0, 2);
    }

    public ScrollPanel()
    {
        clipChildren = true;
        bounds = new Bounds();

        setFocusable(true);
        setLayout(sharedLayout);
        setLayoutParams(LayoutParams.FILL);
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        bounds.x = x;
        // Children are laid out unscrolled, so moving the viewport by scrollOffset lets their
        // bounds be tested against it directly.
        bounds.y = y + scrollOffset;

        bounds.width = width;
        bounds.height = height;

        if (clipChildren)
        {
            // The clip spans the whole screen width but only this panel's vertical band.
            Graphics.clip(0, y, NativeBridge.screenWidth, height);
        }

        // The shift is undone right after the children loop, so the scrollbar is drawn without it.
        offsetY -= scrollOffset;

        int t = size();

        for (int i = 0; i < t; ++i)
        {
            Widget widget = getChild(i);

            if (widget.visible)
            {
                Bounds scratch = widget.getBounds();
                boolean onScreen = true;

                // Skip children lying entirely outside the visible area
                if (scratch != bounds
                        && (scratch.x >= bounds.x + bounds.width
                        || scratch.y >= bounds.y + bounds.height
                        || scratch.x + scratch.width <= bounds.x
                        || scratch.y + scratch.height <= bounds.y))
                {
                    onScreen = false;
                }

                if (onScreen)
                {
                    widget.render();
                }
            }
        }

        offsetY += scrollOffset;
        Graphics.restoreClip();

        // The scrollbar appears only when the content overflows the panel.
        if (contentHeight > height)
        {
            int now = NativeBridge.ticks;

            if (dragging || velocity != 0)
            {
                // Any motion keeps the bar visible for 15 more ticks.
                scrollbarFadeTime = now + 15;
            }

            if (now < scrollbarFadeTime)
            {
                // Example: height 200 and contentHeight 800 give a 50-pixel bar; scrollOffset 300
                // puts it 75 pixels down.
                int barHeight = (height * height / contentHeight);
                int barY = (scrollOffset * height / contentHeight);
                Graphics.fillRect(0x80808080, x + width - 6, y + barY, 3.0F, barHeight);
            }
        }
    }

    @Override
    public final void measure(Bounds size, int width, int height)
    {
        // Children are measured with unlimited height so contentHeight records their full extent.
        super.measure(size, width, Integer.MAX_VALUE);

        contentHeight = size.y;
        size.x = Math.min(size.x, width);
        size.y = Math.min(size.y, height);
    }

    @Override
    public final void onDrag(int mouseX, int mouseY)
    {
        int maxScrollY = Math.max(0, contentHeight - height);
        // Moving the finger down gives a positive deltaY, which lowers scrollOffset.
        int deltaY = mouseY - lastY;
        dragVelocity = (deltaY * 32768);

        int newScrollY = MathUtil.clamp(scrollOffset - deltaY, 0, maxScrollY);
        // deltaY becomes the movement actually applied after clamping, so pushing against either
        // end never counts toward the threshold.
        deltaY = scrollOffset - newScrollY;

        if (!pressed && !dragging)
        {
            int threshold = 6;

            // lastY stays at the press point until dragging starts, so the 6 pixels are measured
            // from the press rather than per event.
            if (Math.abs(deltaY) > threshold)
            {
                dragging = true;
            }
        }

        if (dragging)
        {
            scrollOffset = newScrollY;
            lastY = mouseY;
        }

        Widget target = scrollTarget;

        if (target != null)
        {
            // The press target still gets drags in content coordinates, even after scrolling has
            // started.
            target.onDrag(mouseX, mouseY + scrollOffset);
        }
    }

    /**
     * Each pixel of the caller's velocity becomes half a pixel per tick; positive values scroll
     * toward the top, because tick subtracts. Setting dragging keeps the scrollbar visible.
     */
    public final void startFling(int velocity)
    {
        dragging = true;
        this.velocity = (velocity * 32768);
    }

    @Override
    public final void onPress(int mouseX, int mouseY)
    {
        // A press during a fling stops it and is not passed on to any child.
        boolean wasFlinging = (velocity != 0);

        velocity = 0;
        dragVelocity = 0;
        lastY = mouseY;
        dragging = pressed = false;
        scrollTarget = null;

        // A touch that stops a fling is not passed on to the children
        if (!wasFlinging)
        {
            Widget target = super.findAt(mouseX, mouseY + scrollOffset);

            if (target != null)
            {
                // Climbs to the nearest focusable widget; reaching the panel itself means no child
                // takes the press.
                while (!target.isFocusable())
                {
                    target = target.focusParent();
                }

                if (target == this)
                {
                    target = null;
                }
            }

            if ((scrollTarget = target) != null)
            {
                target.onPress(mouseX, mouseY + scrollOffset);
            }
        }
    }

    @Override
    public final void onRelease(int mouseX, int mouseY)
    {
        Widget target = scrollTarget;

        if (target != null)
        {
            if (dragging)
            {
                // After a scroll the target is released with -1, -1 instead of the pointer
                // position.
                target.onRelease(-1, -1);
            }
            else
            {
                target.onRelease(mouseX, mouseY + scrollOffset);
            }
        }

        if (dragging)
        {
            // The fling starts from the last drag step's velocity.
            velocity = dragVelocity;
        }

        dragging = pressed = false;
        scrollTarget = null;
    }

    @Override
    public final Widget findAt(int mouseX, int mouseY)
    {
        // A parent Container therefore hands every pointer event to this panel, and children are
        // reached only through scrollTarget.
        return this;
    }

    @Override
    public final void requestLayout()
    {
        // Lay out children against the full content height
        int h = height;
        // BoxLayout splits the group's height equally, so height is swapped for contentHeight
        // while arranging and then restored; the short cast truncates values outside the short
        // range.
        height = (short) contentHeight;
        getLayout().arrange(this);

        height = (short) h;
        scrollbarFadeTime = (NativeBridge.ticks + 30);
    }

    @Override
    public final void tick()
    {
        int maxScrollY = Math.max(0, contentHeight - height);

        // The whole pixels of velocity are applied this tick: 5 * 65536 moves 5 pixels, and the
        // arithmetic shift rounds negative values toward minus infinity.
        scrollOffset = MathUtil.clamp(scrollOffset - (velocity >> 16), 0, maxScrollY);

        // Reaching either end stops the fling; when the content fits, maxScrollY is 0 and the
        // velocity is always cleared.
        if (scrollOffset == 0 || scrollOffset == maxScrollY)
        {
            velocity = 0;
        }

        // Friction moves velocity toward zero by at most 32768, half a pixel per tick, reaching
        // exactly zero once smaller; for example 100000 becomes 67232.
        velocity += MathUtil.clamp(-velocity, -(32 * 1024), 32 * 1024);
    }
}
