// Stand-in for Play Games: request for the achievements screen (obfuscated games.r).
package com.google.android.gms.games;

public final class r {
}
