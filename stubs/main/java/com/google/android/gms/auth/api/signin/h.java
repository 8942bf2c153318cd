// Stand-in for Google Sign-In's mode table (obfuscated com.google.android.gms.auth.api.signin.h):
// entry mode - 1 picks which sign-in screen a mode uses.
package com.google.android.gms.auth.api.signin;

public final class h {
    public static final int[] a = {1, 2, 3};
}
