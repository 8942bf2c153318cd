package mojo.ui;

import mojo.Bounds;
import mojo.Font;
import mojo.Unit;

/**
 * A line or block of text in one font and colour. anchor takes the Sprite alignment flags: 0x10
 * centres the text horizontally in the bounds and 0x02 puts it on the right, 0x20 centres it
 * vertically and 0x08 puts it at the bottom; the horizontal flags also align the lines.
 */
public class Label extends Widget
{
    public int color = -1;
    public int anchor;
    /** The least height measure gives, however small the text. */
    public int preferredHeight;

    private String text;
    private Font font;
    private Unit glyphs;

    // The text and flags the glyph run was last laid out with
    private String shownText;
    private int shownFlags;

    // -------------------------------------------------------------------------

    public final void setText(String text, Font font)
    {
        setFont(font);
        this.text = text;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final void setFont(Font font)
    {
        if (glyphs != null)
        {
            glyphs.dispose();
            glyphs = null;
        }

        this.font = font;
    }

    public final void setSelectable()
    {
        setFocusable(true);
    }

    /**
     * The glyph run of the current text, laid out again when the text or the line alignment
     * changed.
     */
    public final Unit getGlyphs()
    {
        int flags = anchor & 0x12;

        if (glyphs == null)
        {
            glyphs = font.getGlyphs();
            shownText = null;
        }

        if (text != shownText || flags != shownFlags)
        {
            glyphs.setText(text, flags);
            shownText = text;
            shownFlags = flags;
        }

        return glyphs;
    }

    // -------------------------------------------------------------------------

    @Override
    public void render()
    {
        Unit glyphs = getGlyphs();
        int align = anchor;
        int px = x;
        int py = y;

        if ((align & 0x10) != 0)
        {
            px += width / 2;
        }
        else if ((align & 0x02) != 0)
        {
            px += width;
        }

        if ((align & 0x20) != 0)
        {
            py += height / 2;
        }
        else if ((align & 0x08) != 0)
        {
            py += height;
        }

        glyphs.setColor(color);
        glyphs.setPositionAligned(px + offsetX, py + offsetY, align);
    }

    @Override
    public void measure(Bounds size, int maxWidth, int maxHeight)
    {
        Unit glyphs = getGlyphs();

        size.x = glyphs.getWidth();
        size.y = Math.max(glyphs.getHeight(), preferredHeight);
    }
}
