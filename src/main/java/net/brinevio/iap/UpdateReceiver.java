/*
 * Records that a broadcast arrived by setting a shared static flag in IapState.
 */
package net.brinevio.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brinevio.defense.IapState;

public class UpdateReceiver extends BroadcastReceiver {
    /**
     * The intent's contents are ignored, so any broadcast delivered here sets the flag.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Flag that an update broadcast has arrived
        IapState.updateReceived = true;
    }
}
