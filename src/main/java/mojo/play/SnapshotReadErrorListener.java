/*
 * Turns any exception from the snapshot load task into event 4 with a null Result tagged 1.
 * SnapshotReadListener sends the same event when it reads no data.
 */
package mojo.play;

import mojo.games.Result;
import mojo.util.DispatchTask;

final class SnapshotReadErrorListener implements com.google.android.gms.b.c {
    final PlayGamesManager owner;
    final int type;

    SnapshotReadErrorListener(PlayGamesManager owner) {
        this.owner = owner;
        this.type = 1;
    }

    @Override
    public final void a(Exception ex) {
        DispatchTask.dispatchEventLater(PlayGamesManager.instance, 4, Result.create(type, null));
    }
}
