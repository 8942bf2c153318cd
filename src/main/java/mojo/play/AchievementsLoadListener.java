/*
 * Casts the object passed to its callback to the result type. It then hands that result's field a,
 * cast to the buffer type, to onAchievementsLoaded.
 */
package mojo.play;

final class AchievementsLoadListener implements com.google.android.gms.b.d {
    final PlayGamesManager manager;

    AchievementsLoadListener(PlayGamesManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a(Object annotatedData) {
        com.google.android.gms.games.b_2 ad = (com.google.android.gms.games.b_2) annotatedData;
        manager.onAchievementsLoaded((com.google.android.gms.games.a.b_2) ad.a);
    }
}
