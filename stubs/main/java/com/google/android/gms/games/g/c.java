// Stand-in for Play Games' saved-games API (reached as e_2.q): a commit stores an opened saved
// game's contents under its name, in memory (q.saved).
package com.google.android.gms.games.g;

import com.google.android.gms.b.f;
import com.google.android.gms.games.q;

public final class c {
    /** Commits snapshot with the metadata change; the result is the committed game. */
    public f<a_2> a(Object client, a_2 snapshot, n change) {
        if (snapshot.closed) {
            return f.failed(new IllegalStateException("closed"));
        }
        synchronized (q.saved) {
            q.saved.put(snapshot.name, snapshot.c().data == null ? new byte[0] : snapshot.c().data);
        }
        snapshot.closed = true;
        return f.done(snapshot);
    }
}
