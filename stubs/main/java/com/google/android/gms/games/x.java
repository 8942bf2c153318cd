// Stand-in for Play Games: request for one leaderboard's screen (obfuscated games.x).
package com.google.android.gms.games;

public final class x {
    final String id;

    public x(String id) {
        this.id = id;
    }
}
