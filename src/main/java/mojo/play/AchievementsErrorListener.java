/*
 * Receives an exception from the achievements load task started in onSignedIn and sets manager
 * status 2.
 */
package mojo.play;

final class AchievementsErrorListener implements com.google.android.gms.b.c {
    final PlayGamesManager manager;

    AchievementsErrorListener(PlayGamesManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a(Exception ex) {
        manager.setStatus(2);
    }
}
