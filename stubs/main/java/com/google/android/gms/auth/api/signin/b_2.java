// Stand-in for Google Sign-In's client (obfuscated com.google.android.gms.auth.api.signin.b_2),
// which no registry serves here. b is the context and d the options it signs in with; a() is the
// sign-in mode, counted from 1, of which the stand-in has one (b_3.c).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.e;

public class b_2 extends e {
    /** Turns a sign-in result into its account; the stand-in's results are accounts already. */
    public static final Object a = new Object();

    public final Context b;
    public final GoogleSignInOptions d;

    public b_2(Activity activity, GoogleSignInOptions options) {
        super(activity);
        this.b = activity;
        this.d = options;
    }

    public int a() {
        return b_3.c;
    }

    public static final class b_3 {
        public static int c = 3;
    }
}
