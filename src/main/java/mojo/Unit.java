package mojo;

/**
 * A run of text laid out in one font's glyphs and drawn as a sprite. Fonts make them through
 * getGlyphs; setting the text lays it out anew and sets width and height.
 */
public abstract class Unit extends Sprite {

    private Font font;

    /**
     * Lays out chars[0..count) in place of the old text. Flags: 0x10 centres each line, 0x02
     * right-aligns it, 0 keeps it left.
     */
    public abstract Unit appendText(char[] chars, int count, int flags);

    protected void bindLayout(Font font) {
        this.font = font;
    }

    public final Unit setText(String text, int flags) {
        TextBuilder sb = Font.encode(text);
        return appendText(sb.chars, sb.length, flags);
    }

    public final Unit setText(TextBuilder text, int flags) {
        return appendText(text.chars, text.length, flags);
    }

    public final Font getFont() {
        return font;
    }

    /**
     * Gives back what the layout holds; setting text again lays it out afresh.
     */
    public abstract void dispose();
}
