/*
 * Registered on the achievements load task in onSignedIn; its no-argument callback sets status 3
 * through setStatus.
 */
package mojo.play;

final class CancelListener implements com.google.android.gms.b.a_2 {
    final PlayGamesManager manager;

    CancelListener(PlayGamesManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a() {
        // Unable to sign in.
        manager.setStatus(3);
    }
}
