/*
 * Compares two byte arrays element by element: the same array or two nulls count as equal, and
 * null against a non-null array counts as unequal.
 */
package mojo.util;

public final class ByteArrays {

    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        int n = a.length;
        if (b.length != n) {
            return false;
        }

        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
