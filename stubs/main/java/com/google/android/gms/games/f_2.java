// Stand-in for Play Games' games client (obfuscated com.google.android.gms.games.f_2): where the
// "signed in" pop-ups show. The stand-in shows none.
package com.google.android.gms.games;

import android.view.View;

public final class f_2 {
    /** The view the pop-ups are shown over: the stand-in shows none over it. */
    public void a(View view) {
    }

    /** Shows the pop-ups at the top: the stand-in has none to show. */
    public void a() {
    }
}
