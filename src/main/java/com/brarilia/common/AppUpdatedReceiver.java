/*
 * Broadcast receiver that hands every intent it gets, whatever its action, to
 * UpdateHelper.onAppUpdated with the context.
 */
package com.brarilia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import prefs.UpdateHelper;

public class AppUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateHelper.onAppUpdated(context);
    }

}
