/*
 * Keeps a static table of fonts and builds word wrapping and layout measurement on top of
 * measureRun and the metrics that subclasses supply. initAll fills the table from the "fonts"
 * data. It first creates every font from its id and ends that section. Then it gives each font its
 * index and lets the font read its own data in the same order. textBuffer and sizeResult are
 * single shared objects, so the builder from encode and the Bounds from getLayoutSize hold only
 * until the next call that uses them.
 */
package mojo;

/**
 * Base for fonts loaded by initAll into a static table. Each font's index is its position in
 * that table.
 */
public abstract class Font extends PoolableNode {

    protected static final Bounds sizeResult = new Bounds();

    static FigureAsset atlas;

    private static final TextBuilder textBuffer = new TextBuilder(128);

    private static Font[] fonts;

    public int index;
    /**
     * Characters from 512 up to this limit count as word characters; with the default of 512, only
     * the listed characters at or above 512 join a word.
     */
    protected int wideCharLimit = 512;

    /**
     * Collapses each whitespace run to one space, passing its newlines and '\f' codes through, and
     * appends words one at a time, measuring the current line after each. A word that overflows
     * moves to a new line in place of its space. A word alone on its line stays there even if it
     * is wider than wrapWidth. Example: if "ab" fits but "ab cd" is too wide, "cd" is first
     * written after a space, then rewritten after '\n', giving "ab\ncd".
     */
    private String wrapText(int wrapWidth, String text, int textLen) {
        char[] out = new char[textLen * 2];

        int outPos = 0;
        int start = 0;
        int end = start + textLen;
        int startLine = 0;
        int pos = start;
        boolean hasFormat = false;
        while (true) {
            boolean hasSpace = false;
            boolean isFormatted = false;

            // '\n' and '\f' are both at or below ' ', so they are handled inside this whitespace
            // run.
            while (pos < end) {
                char c = text.charAt(pos);
                if (c > ' ')
                    break;
                hasSpace |= c == ' ';
                pos++;
                if (c == '\n') {
                    out[outPos++] = '\n';
                    startLine = outPos;
                    continue;
                }
                // '\f' starts a formatting code followed by one argument character
                if (c == '\f') {
                    out[outPos++] = '\f';
                    out[outPos++] = text.charAt(pos);
                    pos++;
                    isFormatted = true;
                    continue;
                }
            }

            if (pos >= end)
                break;
            // The word's first character is taken even if isWordChar rejects it, so a wide
            // character not in the list becomes a one-character word and a line may break before
            // it.
            int wordStart = pos;
            pos++;

            while (pos < end) {
                char c = text.charAt(pos);
                if (c == '\f') {
                    pos += 2;
                    isFormatted = true;
                    continue;
                }
                if (!isWordChar(c))
                    break;
                pos++;
            }

            int dst;
            if (hasSpace) {
                out[outPos] = ' ';
                dst = outPos + 1;
            }
            else
                dst = outPos;

            text.getChars(wordStart, pos, out, dst);
            int wordLength = pos - wordStart;
            int lineEnd = dst + wordLength;

            // Lines containing a '\f' code are measured with the codes removed; hasFormat
            // remembers a code written earlier in the same line.
            int lineWidth = hasFormat || isFormatted ?
                    measureStripped(out, startLine, lineEnd - startLine) :
                    measureRun(out, startLine, lineEnd - startLine);
            if (lineWidth > wrapWidth) {
                // the word moves to a new line, replacing the space before it
                int wordDst;
                // startLine == outPos means nothing has been written since the line began, so no
                // break is added and the space is dropped.
                if (startLine != outPos) {
                    out[outPos] = '\n';
                    wordDst = outPos + 1;
                    startLine = wordDst;
                }
                else {
                    startLine = outPos;
                    wordDst = outPos;
                }
                hasFormat = false;

                text.getChars(wordStart, pos, out, wordDst);
                outPos = wordDst + wordLength;
            }
            else
                outPos = lineEnd;

            hasFormat |= isFormatted;
        }

        return new String(out, 0, outPos);
    }

    public static Font getFont(int i) {
        return fonts[i];
    }

    /**
     * Returns the index of the first '\n' in [offset, end), or end if there is none.
     */
    static int findLineEnd(char[] chars, int offset, int end) {
        for (int i = offset; i < end; i++) {
            if (chars[i] == '\n')
                return i;
        }
        return end;
    }

    // small kana and punctuation that stay attached to the preceding word
    private boolean isWordChar(int c) {
        return c <= ' ' ? false :
                c < 512 ? true :
                c < wideCharLimit ? true :
                "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1;
    }

    // measures the text with the two-character '\f' formatting codes removed
    private int measureStripped(char[] source, int start, int length) {
        // Overwrites the shared builder, so text from an earlier encode call is lost.
        TextBuilder sb = textBuffer;
        sb.length = 0;
        sb.setLength(length);

        char[] out = sb.chars;
        int max = start + length;
        int i = start;
        int outPos = 0;
        while (i < max) {
            char c = source[i++];
            if (c == '\f')
                i++;
            else
                out[outPos++] = c;
        }

        sb.setLength(outPos);

        return measureRun(sb.chars, 0, sb.length);
    }

    /**
     * The returned builder is shared; its contents hold only until the next encode or stripped
     * measurement.
     */
    public static TextBuilder encode(String text) {
        TextBuilder sb = textBuffer;
        sb.length = 0;
        sb.append(text);
        return sb;
    }

    public static void initAll() {
        atlas = FigureAsset.get("font");
        if (atlas != null)
            atlas.release();

        DataReader reader = ArrayUtils.openReader("fonts");
        int count = reader.readInt();
        fonts = new Font[count];

        NativeBridge host = NativeBridge.instance;
        for (int i = 0; i < count; i++) {
            int id = reader.readInt();
            fonts[i] = (Font) host.create(id);
        }

        reader.endSection();

        // Each font gets its index before its readFrom runs.
        for (int i = 0; i < count; i++) {
            Font f = fonts[i];
            f.index = i;
            f.readFrom(reader);
        }

        reader.close();
    }

    public abstract int getLineHeight();

    /**
     * Goes through encode, so it replaces the shared builder's contents.
     */
    public int measureWidth(String text) {
        TextBuilder sb = encode(text);
        return measureRun(sb.chars, 0, sb.length);
    }

    public final int measureWidth(TextBuilder sb, int len) {
        return measureRun(sb.chars, 0, len);
    }

    public abstract int measureRun(char[] chars, int offset, int length);

    public final String wrap(int wrapWidth, String text) {
        return wrapText(wrapWidth, text, text.length());
    }

    /**
     * The base version reports every character as displayable.
     */
    public boolean canDisplay(char[] chars, int count) {
        return true;
    }

    public abstract int getLeading();

    public final Bounds getLayoutSize(String text) {
        TextBuilder sb = encode(text);
        return getLayoutSize(sb.chars, sb.length);
    }

    /**
     * Each non-empty line adds lineHeight and each empty line adds the empty-line height. A final
     * line with no '\n' adds lineHeight minus leading. For example, "ab\n\ncd" gives lineHeight +
     * emptyLine + lineHeight - leading. Width is the widest line.
     */
    public final Bounds getLayoutSize(char[] text, int len) {
        int lineHeight = getLineHeight();
        int leading = getLeading();
        int emptyLine = getEmptyLineHeight();
        int totalHeight = 0;
        int width = 0;

        int i = 0;
        int end = i + len;

        int start = i;
        for (int j = start; j < end; j++) {
            if (text[j] == '\n') {
                if (j > start) {
                    totalHeight += lineHeight;
                    width = Math.max(width, measureRun(text, start, j - start));
                } else
                    totalHeight += emptyLine;
                start = j + 1;
            }
        }
        // Text ending in '\n' adds no final partial line, so "ab\n" is just lineHeight; empty
        // lines add no width.
        if (end > start) {
            totalHeight += lineHeight - leading;
            width = Math.max(width, measureRun(text, start, end - start));
        }

        Bounds r = sizeResult;
        r.width = width;
        r.height = totalHeight;
        return r;
    }

    public abstract int getEmptyLineHeight();

    public abstract Unit getGlyphs();
}
