// Stand-in for Play Games: a score for a leaderboard (obfuscated games.y).
package com.google.android.gms.games;

public final class y {
    final String id;
    final long score;

    public y(String id, long score) {
        this.id = id;
        this.score = score;
    }
}
