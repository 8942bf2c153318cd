// Stand-in for Play Games' entry point (obfuscated com.google.android.gms.games.e_2), which no
// registry serves here. It makes the clients for a signed-in account; g is the achievements API
// and q the saved-games API. Achievement and leaderboard calls are recorded in log, one line a
// call ("unlock ID", "steps ID N", "score ID VALUE").
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class e_2 {
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public static final com.google.android.gms.games.a.c g = new com.google.android.gms.games.a.c();
    public static final com.google.android.gms.games.g.c q = new com.google.android.gms.games.g.c();

    public static a_2 a(Activity activity, GoogleSignInAccount account) {
        return new a_2(account);
    }

    public static j b(Activity activity, GoogleSignInAccount account) {
        return new j(account);
    }

    public static q c(Activity activity, GoogleSignInAccount account) {
        return new q(account);
    }

    public static f_2 d(Activity activity, GoogleSignInAccount account) {
        return new f_2();
    }
}
