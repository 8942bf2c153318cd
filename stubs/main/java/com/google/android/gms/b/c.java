// Stand-in for Google Play services' failure listener (obfuscated com.google.android.gms.b.c).
package com.google.android.gms.b;

public interface c {
    void a(Exception error);
}
