// Stand-in for Play Games' saved-game metadata change (obfuscated com.google.android.gms.games.g.n):
// the description and the other metadata fields, kept as given.
package com.google.android.gms.games.g;

public final class n {
    public final String description;
    public final String[] others;

    public n(String description, String b, String d, String e, String c) {
        this.description = description;
        this.others = new String[] {b, d, e, c};
    }
}
