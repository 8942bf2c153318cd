// Stand-in for Google Play services' call status, which no registry serves here. g is the status
// code: 0 is success, 12501 a sign-in the user cancelled.
package com.google.android.gms.common.api;

public final class Status {
    public final int g;

    public Status(int code) {
        this.g = code;
    }

    /** Whether the call succeeded. */
    public boolean c() {
        return g == 0;
    }
}
