package mojo.util;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversion between strings and bytes, and the empty-string test.
 */
public final class StringUtils {

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
