package mojo.ui;

import mojo.Font;
import mojo.NativeBridge;
import mojo.TextRenderer;

public final class Screen extends Container
{
    public Font owner;
    public String text;
    public Container content;
    public TextRenderer textRenderer;

    public Screen(Font font)
    {
        owner = font;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        // Content is drawn first so the full-screen fill below dims it and the text lands on top.
        if (content != null)
        {
            content.render();
        }

        int screenW = NativeBridge.screenWidth;
        int screenH = NativeBridge.screenHeight;

        fillRect(0xA0000000, 0, 0, screenW, screenH);

        if (text != null)
        {
            // The text is drawn at the screen centre with the same 48 flag ImageWidget passes for
            // its centre point.
            textRenderer.draw(screenW / 2, screenH / 2, 48);
        }
    }

    @Override
    public final void setBounds(int x, int y, int w, int h)
    {
        // The content always gets exactly the screen's own bounds.
        if (content != null)
        {
            content.setBounds(x, y, w, h);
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
