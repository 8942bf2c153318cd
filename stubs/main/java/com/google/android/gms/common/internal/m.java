// Stand-in for Google Play services' pending-result helper (obfuscated
// com.google.android.gms.common.internal.m). The stand-in's pending results are already
// finished tasks, so they are handed on as they are.
package com.google.android.gms.common.internal;

import com.google.android.gms.b.f;

public final class m {
    public static f a(Object pending) {
        return (f) pending;
    }

    public static f a(Object pending, Object converter) {
        return (f) pending;
    }
}
