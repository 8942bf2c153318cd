package mojo;

import java.nio.charset.StandardCharsets;

/**
 * Reusable, growable char buffer for building text without creating Strings. Callers read
 * chars[0..length) directly and may set length themselves.
 */
public final class TextBuilder {

    public char[] chars;
    public int length;

    public TextBuilder() {
        this(16);
    }

    public TextBuilder(int capacity) {
        chars = new char[capacity];
    }

    public TextBuilder(String text) {
        this(text.length() + 16);
        append(text);
    }

    private void ensureCapacity(int n) {
        if (n > chars.length) {
            char[] grown = new char[Math.max(n, chars.length * 2 + 2)];
            System.arraycopy(chars, 0, grown, 0, chars.length);
            chars = grown;
        }
    }

    /**
     * Makes room for n chars and sets the length to n; the chars up to n keep what the array
     * held, so a caller may fill chars first and then fix the length.
     */
    public final void setLength(int n) {
        ensureCapacity(n);
        length = n;
    }

    public final TextBuilder append(char c) {
        ensureCapacity(length + 1);
        chars[length++] = c;
        return this;
    }

    public final TextBuilder append(String text) {
        int n = text.length();
        ensureCapacity(length + n);
        text.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    public final TextBuilder append(char[] src, int offset, int count) {
        ensureCapacity(length + count);
        System.arraycopy(src, offset, chars, length, count);
        length += count;
        return this;
    }

    /**
     * Appends the low n bits of value as '0'/'1' digits, highest bit first: (6, 3) gives "110".
     */
    public final TextBuilder appendBits(int value, int n) {
        ensureCapacity(length + n);
        for (int i = n - 1; i >= 0; i--) {
            chars[length++] = (char) ('0' + (value >> i & 1));
        }
        return this;
    }

    /**
     * Appends format with every occurrence of key replaced by value.
     */
    public final TextBuilder appendReplacing(String format, String key, String value) {
        int start = 0;
        int at;
        while ((at = format.indexOf(key, start)) >= 0) {
            append(format.substring(start, at));
            append(value);
            start = at + key.length();
        }
        return append(format.substring(start));
    }

    /**
     * UTF-8 bytes of chars[0..length).
     */
    public static byte[] toBytes(char[] chars, int length) {
        return new String(chars, 0, length).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final String toString() {
        return new String(chars, 0, length);
    }
}
