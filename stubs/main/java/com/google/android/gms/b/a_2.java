// Stand-in for Google Play services' cancel listener (obfuscated com.google.android.gms.b.a_2).
package com.google.android.gms.b;

public interface a_2 {
    void a();
}
