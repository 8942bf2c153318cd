package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBlockTest {

    @Test
    public void labelTakesTheSizeOfItsLaidOutLinesInItsOwnVertices() throws IOException {
        GlRenderer.init();
        TextLayout font = TextLayoutTest.loadFont(false);
        FigureAsset atlas = Font.atlas;
        atlas.entries = new short[36];
        atlas.figures = new Figure[] { new Figure(GlRenderer.createTexture(256, 64, 4)) };

        TextBlock first = (TextBlock) font.getGlyphs();
        // Centred lines measured 28 and 12. Laid out, letter spacing falls only between two
        // glyphs of a word: 5 + 1 + 5, a space of 4, 5 + 1 + 5.
        first.setText("AB CD\nEF", 0x10);
        assertEquals(26, first.getWidth());
        // A full line (ascent + leading) above the last line's ascent.
        assertEquals(13 + 10, first.getHeight());

        // A second label gets vertices of its own, so neither overwrites the other's glyphs.
        TextBlock second = (TextBlock) font.getGlyphs();
        second.setText("GH", 0);
        assertEquals(11, second.getWidth());
        assertSame(first.buffer, second.buffer);
        assertNotEquals(first.vertexOffset, second.vertexOffset);
    }
}
