/*
 * Registered on the sign-in task in run; its no-argument callback sets status 3 through setStatus.
 */
package mojo.play;

final class SignInCancelListener implements com.google.android.gms.b.a_2 {
    final PlayGamesManager owner;

    SignInCancelListener(PlayGamesManager owner) {
        this.owner = owner;
    }

    @Override
    public final void a() {
        // Unable to sign in.
        owner.setStatus(3);
    }
}
