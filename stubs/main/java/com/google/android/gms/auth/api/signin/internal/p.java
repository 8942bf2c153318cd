// Stand-in for Google Sign-In's account store (obfuscated
// com.google.android.gms.auth.api.signin.internal.p), which no registry serves here. It holds the
// account signed in on this device, or null.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class p {
    private static final p instance = new p();

    GoogleSignInAccount account;

    public static p a(Context context) {
        return instance;
    }

    /** The signed-in account, or null. */
    public Object b() {
        return account;
    }
}
