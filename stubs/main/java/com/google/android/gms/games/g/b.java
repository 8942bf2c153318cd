// Stand-in for Play Games' saved-game contents (obfuscated com.google.android.gms.games.g.b):
// d() reads them, a() replaces them until the commit stores them.
package com.google.android.gms.games.g;

import java.io.IOException;

public final class b {
    byte[] data;

    b(byte[] data) {
        this.data = data;
    }

    public byte[] d() throws IOException {
        return data == null ? new byte[0] : data.clone();
    }

    public void a(byte[] bytes) {
        data = bytes.clone();
    }
}
