/*
 * Handles completion of the sign-in task started in PlayGamesManager.run. When task.a() is true,
 * the account from task.c() goes to onSignedIn. Otherwise one of three intent builders is chosen
 * through the lookup table h.a and launched with RC_SIGN_IN. onActivityResult then turns that
 * result into onSignedIn or a setStatus call.
 */
package mojo.play;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.h;

final class SignInListener implements com.google.android.gms.b.b_2<GoogleSignInAccount> {
    final PlayGamesManager owner;

    SignInListener(PlayGamesManager owner) {
        this.owner = owner;
    }

    @Override
    public final void a(com.google.android.gms.b.f<GoogleSignInAccount> task) {
        if (task.a()) { // already signed in
            owner.onSignedIn(task.c());
        } else { // not signed in: launch the interactive sign-in intent
            com.google.android.gms.auth.api.signin.b_2 client = owner.signInClient;
            Intent intent;
            Context applicationContext = client.b;
            // client.a() is a 1-based index into h.a and must be at least 1, or the array access
            // throws. The table entry, not client.a() itself, picks the case, and any entry other
            // than 1 or 2 falls to the default builder.
            switch (h.a[client.a() - 1]) {
                case 1:
                    intent = com.google.android.gms.auth.api.signin.internal.h.b(applicationContext, client.d);
                    break;
                case 2:
                    intent = com.google.android.gms.auth.api.signin.internal.h.a(applicationContext, client.d);
                    break;
                default:
                    intent = com.google.android.gms.auth.api.signin.internal.h.c(applicationContext, client.d);
                    break;
            }
            PlayGamesManager.launchForResult(intent, PlayGamesManager.RC_SIGN_IN);
        }
    }
}
