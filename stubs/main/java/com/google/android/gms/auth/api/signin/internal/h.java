// Stand-in for Google Sign-In's calls (obfuscated com.google.android.gms.auth.api.signin.internal.h),
// which no registry serves here. The silent sign-in always succeeds with the stand-in account
// "Player", which is then stored as signed in; sign-out forgets it. The interactive screens are
// plain intents nobody answers, and a result coming back signs in only if an account is stored.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.c;
import com.google.android.gms.b.f;
import com.google.android.gms.common.api.Status;

public final class h {
    static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Sign-out. */
    public static f<Void> a(Object client, Context context, boolean flag) {
        p.a(context).account = null;
        return f.done(null);
    }

    /** Silent sign-in. */
    public static f<GoogleSignInAccount> a(Object client, Context context, GoogleSignInOptions options,
            boolean flag) {
        p store = p.a(context);
        if (store.account == null) {
            store.account = new GoogleSignInAccount("Player");
        }
        return f.done(store.account);
    }

    public static Intent a(Context context, GoogleSignInOptions options) {
        return new Intent(SIGN_IN);
    }

    public static Intent b(Context context, GoogleSignInOptions options) {
        return new Intent(SIGN_IN);
    }

    public static Intent c(Context context, GoogleSignInOptions options) {
        return new Intent(SIGN_IN);
    }

    /** The result of the interactive sign-in screen; null without a result. */
    public c a(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = p.a(null).account;
        return new c(new Status(account != null ? 0 : 12501), account);
    }
}
