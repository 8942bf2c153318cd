// Stand-in for Play Games' leaderboards client (obfuscated com.google.android.gms.games.j): the
// screens are plain intents, and each score submitted is recorded in e_2.log.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.b.f;
import com.google.android.gms.common.api.e;

public final class j extends e {
    j(Object account) {
        super(account);
    }

    /** The intent of one leaderboard's screen. */
    public f<Intent> a(x request) {
        return f.done(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", request.id));
    }

    /** The intent of the screen of all leaderboards. */
    public f<Intent> a(s request) {
        return f.done(new Intent("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS"));
    }

    /** Submits a score. */
    public void b(y score) {
        e_2.log.add("score " + score.id + " " + score.score);
    }
}
