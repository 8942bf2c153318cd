package mojo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TextLayoutTest {

    /**
     * One font of the "fonts" asset as TextLayout.readFrom reads it: upper case and digits, glyphs
     * 5 wide, ascent 10, letter spacing 1, space 4, leading 3, empty line 6; with kerning, the
     * pair A then V is drawn 2 closer.
     */
    static TextLayout loadFont(boolean kerning) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kerning ? 0x20 : 0); // bits(6): only b5, kerning
        out.writeBoolean(true);            // digits
        out.writeBoolean(false);           // accented
        out.writeBoolean(true);            // upper
        out.writeBoolean(false);           // lower
        out.writeUTF("");                  // extraChars
        out.writeByte(10);                 // ascent
        out.writeByte(1);                  // letterSpacing
        out.writeByte(4);                  // spaceWidth
        out.writeByte(3);                  // leading
        out.writeByte(6);                  // lineSpacing
        if (kerning) {
            int a = 0, v = 'V' - 'A';
            out.writeShort(4);             // kernSize: kernTable, range, 1 entry, 1 pair
            out.writeShort(1);             // kernTable
            out.writeShort(a << 8 | a);    // first and last left glyph
            out.writeShort(1 << 8 | a);    // A has one pair
            out.writeShort(2 << 8 | v);    // A then V: 2 closer
        }
        int glyphs = 26 + 10;
        out.writeShort(glyphs);
        short[] rects = new short[glyphs * 4];
        for (int g = 0; g < glyphs; g++) {
            out.writeShort(0);             // y offset
            out.writeShort(g);             // rect in the "font" atlas
            rects[g * 4] = (short) (g * 6);
            rects[g * 4 + 2] = 5;
            rects[g * 4 + 3] = 12;
        }
        FigureAsset atlas = new FigureAsset();
        atlas.rects = rects;
        Font.atlas = atlas;

        TextLayout font = new TextLayout();
        font.readFrom(new DataReader(bytes.toByteArray()));
        return font;
    }

    @Test
    public void wrappedTextBreaksAtTheWidthAndMeasuresByTheMetrics() throws IOException {
        TextLayout font = loadFont(false);
        // Lower case folds onto the upper-case glyphs: "ab" is 2 * (5 + 1), a space 4.
        assertEquals(28, font.measureWidth("ab cd"));
        String wrapped = font.wrap(30, "ab cd ef");
        assertEquals("ab cd\nef", wrapped);

        // The widest line; a full line (ascent + leading) then the last line's ascent.
        Bounds size = font.getLayoutSize(wrapped);
        assertEquals(28, size.width);
        assertEquals(13 + 10, size.height);
        assertEquals(13, font.getLineHeight());

        // A word wider than the line stands alone; the next words start a new line.
        assertEquals("ABCDEFG\nHI JK", font.wrap(30, "ABCDEFG HI JK"));
    }

    @Test
    public void kerningPairsBringTheirGlyphsCloser() throws IOException {
        TextLayout font = loadFont(true);
        assertEquals(12 - 2, font.measureWidth("AV"));
        assertEquals(12, font.measureWidth("VA"));
        // A space breaks the pair.
        assertEquals(12 + 4, font.measureWidth("A V"));
    }
}
