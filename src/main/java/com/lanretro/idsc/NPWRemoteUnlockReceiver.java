/*
 * Abstract receiver that passes the remote unlock broadcast's payload and delay flag to
 * onRemoteUnlock.
 */
package com.lanretro.idsc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver is to be extended to receive remote unlock requests together with their payload.
 */

public abstract class NPWRemoteUnlockReceiver extends BroadcastReceiver {
    public abstract void onRemoteUnlock(String message, boolean delayRequired);

    public static final String DELAY_REQUIRED = "Delay_required";

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case, unlike the other receivers in this package.
        if (intent.getAction().equalsIgnoreCase("com.lanretro.idsafe.vault.remote.unlock.request")) {
            // A missing payload extra arrives as null and a missing flag as false.
            onRemoteUnlock(intent.getStringExtra("payload"), intent.getBooleanExtra(DELAY_REQUIRED, false));
        }
    }
}
