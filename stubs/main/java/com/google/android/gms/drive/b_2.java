// Stand-in for Google Drive's API constants (obfuscated com.google.android.gms.drive.b_2), which
// no registry serves here. c is the scope of the app's own Drive folder, where saved games live.
package com.google.android.gms.drive;

public final class b_2 {
    public static final Object c = "drive.appdata";
}
