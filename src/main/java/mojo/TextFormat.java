package mojo;

/**
 * Number formatting into a TextBuilder.
 */
public final class TextFormat {

    /**
     * Appends v in decimal, with a leading '-' when negative.
     */
    public static void appendInt(TextBuilder sb, int v) {
        sb.append(Integer.toString(v));
    }
}
