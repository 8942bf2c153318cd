// Stand-in for Play Games' pending-result helper (obfuscated games.internal.j). The stand-in's
// pending results are already finished tasks, so they are handed on as they are.
package com.google.android.gms.games.internal;

import com.google.android.gms.b.f;

public final class j {
    public static f b(Object pending, Object converter) {
        return (f) pending;
    }

    public static f a(Object pending, Object converter) {
        return (f) pending;
    }
}
