// Stand-in for Google Sign-In's account, which no registry serves here. The stand-in signs in one
// local account by its name.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    public final String name;

    public GoogleSignInAccount(String name) {
        this.name = name;
    }
}
