/*
 * Base broadcast receiver that calls the subclass hook onAuthExpired only when the auth-expire
 * action arrives; any other action is ignored.
 */
package com.lanretro.idsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class IdscAuthExpiredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanretro.idsafe.authexpire.message")) {
            onAuthExpired();
        }
    }

    public abstract void onAuthExpired();
}
