/*
 * Handles a loaded snapshot. It takes the snapshot from result.a(), reads its bytes, and
 * dispatches event 5 with them, or event 4 with a null payload when the read failed or returned
 * nothing. The snapshot is passed to snapshotsClient.b in both cases.
 */
package mojo.play;

import com.google.android.gms.games.ai;
import com.google.android.gms.games.q;

import java.io.IOException;

import mojo.ArrayUtils;
import mojo.games.Result;
import mojo.util.DispatchTask;

/**
 * type is always 1 and tags the Result payload of both events.
 */
final class SnapshotReadListener implements com.google.android.gms.b.d {
    final PlayGamesManager owner;
    final int type;

    SnapshotReadListener(PlayGamesManager owner) {
        this.owner = owner;
        this.type = 1;
    }

    @Override
    public final void a(Object annotatedData) {
        q.a_2 result = (q.a_2) annotatedData;
        com.google.android.gms.games.g.a_2 snapshot = (com.google.android.gms.games.g.a_2) result.a();
        byte[] data = null;
        try {
            data = snapshot.c().d();
        } catch (IOException ex) {
            // An IOException only leaves data null, which sends event 4 below, and the final
            // snapshotsClient.b call still runs.
            ArrayUtils.logError("Error while reading Snapshot", ex);
        }
        // A zero-length array is treated like a failed read, so event 5 always carries at least
        // one byte.
        if (data != null && data.length > 0) {
            DispatchTask.dispatchEventLater(PlayGamesManager.instance, 5, Result.create(type, data));
        } else {
            DispatchTask.dispatchEventLater(PlayGamesManager.instance, 4, Result.create(type, null));
        }

        // Close the snapshot.
        owner.snapshotsClient.b(new ai(snapshot));
    }
}
