// Stand-in for Google Sign-In's API entry (obfuscated com.google.android.gms.auth.api.a_2), which
// no registry serves here. h reads the result of the interactive sign-in screen.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.internal.h;

public final class a_2 {
    public static final h h = new h();
}
