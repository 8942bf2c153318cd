// Stand-in for Play Games' achievement list (obfuscated com.google.android.gms.games.a.b_2).
package com.google.android.gms.games.a;

import java.util.List;

public final class b_2 {
    private final List<a_2> items;

    b_2(List<a_2> items) {
        this.items = items;
    }

    public int a() {
        return items.size();
    }

    public a_2 b(int index) {
        return items.get(index);
    }
}
