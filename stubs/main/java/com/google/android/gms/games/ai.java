// Stand-in for Play Games: request to close an opened saved game (obfuscated games.ai).
package com.google.android.gms.games;

public final class ai {
    final com.google.android.gms.games.g.a_2 snapshot;

    public ai(com.google.android.gms.games.g.a_2 snapshot) {
        this.snapshot = snapshot;
    }
}
