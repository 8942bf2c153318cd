// Stand-in for Play Games' metadata change builder (obfuscated games.g.f.a_2): a is the
// description; the other fields are left as they are when unset.
package com.google.android.gms.games.g.f;

public final class a_2 {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
}
