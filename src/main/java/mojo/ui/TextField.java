package mojo.ui;

import mojo.Bounds;
import mojo.Font;
import mojo.Unit;
import mojo.util.TextGapBuffer;

/**
 * One line of editable text. Typed characters go into the gap buffer at the cursor, the delete
 * key (65544) removes the one before it, and a typed new line sends event 0 to the listeners.
 * length is the text length and stays at most maxLength.
 */
public class TextField extends Widget
{
    public Font font;
    /** Glyph run of font; null makes render take a new one. */
    public Unit glyphs;
    /** Set when the shown text no longer matches the buffer. */
    public boolean dirty;
    public int maxLength;
    public int color = -1;
    public final TextGapBuffer buffer = new TextGapBuffer();
    public int length;
    public int cursor;

    public TextField()
    {
        setFocusable(true);
    }

    public final String getText()
    {
        return buffer.prefix(length);
    }

    @Override
    public void onChar(char c)
    {
        if (c == '\n')
        {
            dispatchEvent(0, null);
            return;
        }
        if (c < ' ' || length >= maxLength)
        {
            return;
        }
        TextGapBuffer b = buffer;
        // The gap must start at the cursor and have room for the character.
        if (b.gapStart != cursor || b.gapStart == b.gapEnd)
        {
            b.moveGap(cursor);
        }
        b.chars[b.gapStart++] = c;
        cursor++;
        length++;
        dirty = true;
    }

    @Override
    public void onKeyPress(int keyCode)
    {
        if (keyCode == 65544 && cursor > 0)
        {
            buffer.reserveAt(cursor - 1);
            cursor--;
            length--;
            dirty = true;
        }
    }

    @Override
    public void render()
    {
        if (glyphs == null)
        {
            glyphs = font.getGlyphs();
            dirty = true;
        }
        if (dirty)
        {
            glyphs.setText(getText(), 0);
            dirty = false;
        }
        glyphs.setColor(color);
        // Left aligned and centred vertically (0x20).
        glyphs.setPositionAligned(x + offsetX, y + height / 2 + offsetY, 0x20);
    }

    @Override
    public void measure(Bounds size, int maxWidth, int maxHeight)
    {
        size.x = maxWidth;
        size.y = font.getLineHeight();
    }
}
