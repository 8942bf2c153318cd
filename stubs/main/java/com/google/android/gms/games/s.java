// Stand-in for Play Games: request for the screen of all leaderboards (obfuscated games.s).
package com.google.android.gms.games;

public final class s {
}
