// Stand-in for Google Play services' API client base (obfuscated
// com.google.android.gms.common.api.e). h is the connection the calls go through; in the
// stand-in it is the signed-in account (or the sign-in client's context).
package com.google.android.gms.common.api;

public class e {
    public final Object h;

    protected e(Object h) {
        this.h = h;
    }
}
