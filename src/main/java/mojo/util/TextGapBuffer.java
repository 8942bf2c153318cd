/*
 * Holds text in a char array with a gap at [gapStart, gapEnd), so edits near one spot avoid
 * shifting the rest. A logical index before the gap reads chars directly, and one at or after it
 * skips the gap; charAt, prefix and appendTo all read through this mapping. reserveAt pulls the
 * char at a logical position into the gap, which removes it from the text. moveGap reallocates the
 * array with a fresh gap at a new index. Both gap fields start at -1, with an empty array.
 */
package mojo.util;

import mojo.ArrayUtils;
import mojo.TextBuilder;

public final class TextGapBuffer {

    public char[] chars;
    public int gapStart;
    public int gapEnd;

    private int minGapSize;
    private int gapGrowth;

    public TextGapBuffer() {
        minGapSize = 50;
        gapGrowth = 100;
        chars = new char[0];
        gapEnd = -1;
        gapStart = -1;
    }

    public final char charAt(int index) {
        int i = gapStart;
        // With a gap of [3, 8), logical index 3 reads chars[8].
        if (index >= i) {
            index += gapEnd - i;
        }
        return chars[index];
    }

    public final void appendTo(TextBuilder bld, int end) {

        // A prefix that ends before the gap is one copy; otherwise the part after the gap adds end
        // - gapStart chars from gapEnd.
        if (end <= gapStart) {
            bld.append(chars, 0, end - 0);
        } else if (gapStart < 0) {
            bld.append(chars, gapEnd - gapStart, end);
        } else {
            bld.append(chars, 0, gapStart - 0);
            bld.append(chars, gapEnd, end - gapStart);
        }
    }

    public final String prefix(int end) {

        if (end <= gapStart) {
            return new String(chars, 0, end - 0);
        } else if (gapStart < 0) {
            return new String(chars, gapEnd - gapStart, end);
        } else {
            TextBuilder bld = new TextBuilder();
            bld.append(chars, 0, gapStart - 0);
            bld.append(chars, gapEnd, end - gapStart);
            return bld.toString();
        }
    }

    public final void reserveAt(int pos) {

        // A pos next to either edge of the gap just widens it by one. Any other pos first moves
        // the gap there.
        if (pos == gapStart) {
            gapEnd++;
        } else if (pos == gapStart - 1) {
            gapStart--;
        } else {
            moveGap(pos);
            gapEnd++;
        }
    }

    public final void moveGap(int index) {

        // The new gap is always gapGrowth wide, at least 1, and the old gap is dropped. 10 chars
        // held with a 4-char gap (length 14) become a 110-char array.
        int addedLength = Math.max(1, gapGrowth);
        int gapSize = gapEnd - gapStart;
        int newLength = chars.length + (addedLength - gapSize);
        char[] chars_ = new char[newLength];

        int gapEnd = index + addedLength;

        if (gapSize == 0) {
            ArrayUtils.copy(chars, 0, chars_, 0, index);
            ArrayUtils.copy(chars, index, chars_, gapEnd, chars_.length - gapEnd);
        } else if (index < gapStart) {
            int segLen = gapStart - index;
            ArrayUtils.copy(chars, 0, chars_, 0, index);
            ArrayUtils.copy(chars, index, chars_, gapEnd, segLen);
            ArrayUtils.copy(chars, this.gapEnd, chars_, gapEnd + segLen, chars.length - this.gapEnd);
        } else {
            // Moving right: the segLen chars after the old gap slide in front of the new one.
            int segLen = index - gapStart;
            ArrayUtils.copy(chars, 0, chars_, 0, gapStart);
            ArrayUtils.copy(chars, this.gapEnd, chars_, gapStart, segLen);
            ArrayUtils.copy(chars, this.gapEnd + segLen, chars_, gapEnd, chars_.length - gapEnd);
        }
        chars = chars_;
        gapStart = index;
        this.gapEnd = gapEnd;
    }
}
