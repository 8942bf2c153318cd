// Stand-in for Play Games' loaded-data wrapper (obfuscated com.google.android.gms.games.b_2):
// a is the data.
package com.google.android.gms.games;

public final class b_2 {
    public final Object a;

    public b_2(Object data) {
        this.a = data;
    }
}
