// Stand-in for Google Play services' success listener (obfuscated com.google.android.gms.b.d).
package com.google.android.gms.b;

public interface d {
    void a(Object result);
}
