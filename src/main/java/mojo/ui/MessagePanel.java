package mojo.ui;

import mojo.Font;
import mojo.NativeBridge;
import mojo.Unit;

/**
 * Full-screen message over the panel that was showing before it, which stays visible dimmed below
 * the text. Any pointer or key release dispatches event 1.
 */
public final class MessagePanel extends Container
{
    public Font font;
    public String text;
    public Container previous;
    public Unit label;

    public MessagePanel(Font font)
    {
        this.font = font;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        // The previous panel is drawn first so the full-screen fill below dims it and the text
        // lands on top.
        if (previous != null)
        {
            previous.render();
        }

        int screenW = NativeBridge.screenWidth;
        int screenH = NativeBridge.screenHeight;

        fillRect(0xA0000000, 0, 0, screenW, screenH);

        if (text != null)
        {
            // The text is drawn at the screen centre with the same 48 flag ImageWidget passes for
            // its centre point.
            label.setPositionAligned(screenW / 2, screenH / 2, 48);
        }
    }

    @Override
    public final void setBounds(int x, int y, int w, int h)
    {
        // The previous panel always gets exactly this panel's own bounds.
        if (previous != null)
        {
            previous.setBounds(x, y, w, h);
        }

        super.setBounds(x, y, w, h);
    }

    @Override
    public final void onKeyRelease(int keyCode)
    {
        // Any key release or pointer release dispatches event 1 with no payload.
        dispatchEvent(1, null);
    }

    @Override
    public final void onRelease(int x, int y)
    {
        dispatchEvent(1, null);
    }
}
