/*
 * Finishes a save started by saveSnapshot once snapshotsClient.a("1", true) delivers its result.
 * It passes the captured bytes to snapshot.c().a and puts the snapshot name into field a of a
 * change builder. The snapshot and the metadata built from that change then go through e_2.q.a to
 * j.a.
 */
package mojo.play;

import com.google.android.gms.games.e_2;
import com.google.android.gms.games.g.n;
import com.google.android.gms.games.internal.j;
import com.google.android.gms.games.q;

final class SnapshotWriteListener implements com.google.android.gms.b.d {
    final PlayGamesManager owner;
    /**
     * Already trimmed to the requested length by saveSnapshot.
     */
    final byte[] data;
    final String snapshotName;

    SnapshotWriteListener(PlayGamesManager owner, byte[] data, String snapshotName) {
        this.owner = owner;
        this.data = data;
        this.snapshotName = snapshotName;
    }

    @Override
    public final void a(Object annotatedData) {
        q.a_2 result = (q.a_2) annotatedData;
        com.google.android.gms.games.g.a_2 snapshot = (com.google.android.gms.games.g.a_2) result.a();
        snapshot.c().a(this.data);
        com.google.android.gms.games.g.f.a_2 change = new com.google.android.gms.games.g.f.a_2();
        change.a = this.snapshotName;
        // Only field a of the builder is set, so the other arguments keep whatever the builder's
        // constructor left in them.
        n dataMetaChange = new n(change.a, change.b, change.d, change.e, change.c);
        // No listener is attached to this call, so the save path dispatches no event whether it
        // succeeds or fails.
        j.a(e_2.q.a(owner.snapshotsClient.h, snapshot, dataMetaChange), q.a);
    }
}
