// Stand-in for Play Games' achievements client (obfuscated com.google.android.gms.games.a_2).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.b.f;
import com.google.android.gms.common.api.e;

public final class a_2 extends e {
    /** Turns a loaded result into its buffer; the stand-in's results need no turning. */
    public static final Object a = new Object();

    a_2(Object account) {
        super(account);
    }

    /** The intent of the achievements screen. */
    public f<Intent> a(r request) {
        return f.done(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
