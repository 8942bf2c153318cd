// Stand-in for Play Games' opened saved game (obfuscated com.google.android.gms.games.g.a_2):
// its name and contents (c()).
package com.google.android.gms.games.g;

public final class a_2 {
    public final String name;
    public boolean closed;
    private final b contents;

    public a_2(String name, byte[] data) {
        this.name = name;
        this.contents = new b(data);
    }

    public b c() {
        return contents;
    }
}
