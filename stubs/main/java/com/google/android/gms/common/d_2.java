// Stand-in for Google Play services' availability check (obfuscated
// com.google.android.gms.common.d_2), which no registry serves here. The stand-in services are
// always there, so there is never a problem to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    /** 0: the services are available. */
    public int a(Context context) {
        return 0;
    }

    /** The dialog that resolves problem code; there is none to resolve here. */
    public Dialog a(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener listener) {
        return null;
    }
}
