// Stand-in for Google Play services' completion listener (obfuscated com.google.android.gms.b.b_2).
package com.google.android.gms.b;

public interface b_2<T> {
    void a(f<T> task);
}
