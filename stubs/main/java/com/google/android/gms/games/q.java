// Stand-in for Play Games' saved-games client (obfuscated com.google.android.gms.games.q), which
// no registry serves here. Saved games are kept in memory by name for the life of the process:
// opening a missing one fails unless create is set, and a commit (e_2.q) stores its contents.
package com.google.android.gms.games;

import com.google.android.gms.b.f;
import com.google.android.gms.common.api.e;

import java.io.FileNotFoundException;
import java.util.HashMap;

public final class q extends e {
    /** Turns a commit result into its metadata; the stand-in's results need no turning. */
    public static final Object a = new Object();

    /** The committed contents, by name. */
    public static final HashMap<String, byte[]> saved = new HashMap<>();

    q(Object account) {
        super(account);
    }

    /** Opens the saved game called name. */
    public f<a_2<com.google.android.gms.games.g.a_2>> a(String name, boolean create) {
        byte[] data;
        synchronized (saved) {
            data = saved.get(name);
        }
        if (data == null && !create) {
            return f.failed(new FileNotFoundException(name));
        }
        return f.done(new a_2<>(new com.google.android.gms.games.g.a_2(name, data)));
    }

    /** Closes an opened saved game without committing it. */
    public void b(ai close) {
        close.snapshot.closed = true;
    }

    /** The outcome of opening a saved game. */
    public static final class a_2<T> {
        private final T value;

        a_2(T value) {
            this.value = value;
        }

        public T a() {
            return value;
        }
    }
}
