/*
 * Exception callback for the snapshot save task; it discards the error, so no event follows.
 */
package mojo.play;

final class IgnoreErrorListener implements com.google.android.gms.b.c {
    final PlayGamesManager owner;

    IgnoreErrorListener(PlayGamesManager owner) {
        this.owner = owner;
    }

    @Override
    public final void a(Exception ex) {
        // do nothing
    }
}
