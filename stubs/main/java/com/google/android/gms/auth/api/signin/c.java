// Stand-in for Google Sign-In's result (obfuscated com.google.android.gms.auth.api.signin.c),
// which no registry serves here: the status and, on success, the account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class c {
    public final Status a;
    public final GoogleSignInAccount b;

    public c(Status status, GoogleSignInAccount account) {
        this.a = status;
        this.b = account;
    }

    public Status a() {
        return a;
    }
}
