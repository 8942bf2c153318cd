/*
 * Uses TextBuilder's public chars and length fields the way callers write to them directly, along
 * with its append helpers and its UTF-8 export.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBuilderTest {

    @Test
    public void setLengthKeepsCharsWrittenDirectlyAndDropsTail() {
        // Font.measureStripped: make room, write chars directly, then fix the length.
        TextBuilder sb = new TextBuilder(4);
        sb.length = 0;
        // Growing to 10 past the starting capacity of 4 gives chars room for the ten characters
        // copied in next.
        sb.setLength(10);
        "abcdefghij".getChars(0, 10, sb.chars, 0);
        // Shrinking keeps the first six characters that were written directly.
        sb.setLength(6);
        assertEquals("abcdef", sb.toString());

        // HttpRequest: drop the trailing separator.
        sb.append('&');
        sb.setLength(sb.length - 1);
        assertEquals("abcdef", sb.toString());
    }

    @Test
    public void appendReplacingReplacesEveryKeyAfterExistingText() {
        TextBuilder sb = new TextBuilder(2);
        sb.append('*').append(" ");
        // Every "$1" is replaced, and the result goes after the existing "* ".
        sb.appendReplacing("WAVE $1 of $1!", "$1", "12");
        assertEquals("* WAVE 12 of 12!", sb.toString());
    }

    @Test
    public void appendBitsWritesHighBitFirst() {
        TextBuilder sb = new TextBuilder();
        sb.appendBits(6, 3);
        // 6 in 3 bits gives 110 and 8 in 5 bits gives 01000.
        sb.appendBits(1 << 3, 5);
        assertEquals("11001000", sb.toString());
    }

    @Test
    public void toBytesIsUtf8OfTheUsedChars() {
        TextBuilder sb = new TextBuilder("a=\u00e9");
        // Takes one character from index 1, which is 'y'.
        sb.append("xyz".toCharArray(), 1, 1);
        // Only the first length characters are encoded, and é becomes the two bytes C3 A9.
        assertArrayEquals(new byte[] {'a', '=', (byte) 0xC3, (byte) 0xA9, 'y'},
                TextBuilder.toBytes(sb.chars, sb.length));
    }
}
