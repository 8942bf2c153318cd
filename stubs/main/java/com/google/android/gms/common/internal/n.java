// Stand-in for Google Play services' argument check (obfuscated
// com.google.android.gms.common.internal.n): a null value throws.
package com.google.android.gms.common.internal;

public final class n {
    public static <T> T a(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
