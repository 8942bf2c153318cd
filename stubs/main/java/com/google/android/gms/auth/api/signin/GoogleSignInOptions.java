// Stand-in for Google Sign-In's options, which no registry serves here: the scopes asked for.
// g is the games sign-in with no extra scope; a_2 builds options with more scopes.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions g = new GoogleSignInOptions(new ArrayList<>());

    public final List<Object> scopes;

    GoogleSignInOptions(List<Object> scopes) {
        this.scopes = scopes;
    }

    public static final class a_2 {
        private final ArrayList<Object> scopes;

        public a_2(GoogleSignInOptions base) {
            scopes = new ArrayList<>(base.scopes);
        }

        public a_2 a(Object scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleSignInOptions b() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
