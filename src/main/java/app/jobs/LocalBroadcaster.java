/*
 * Thin wrapper that forwards receiver registration to the app-local LocalBroadcastManager, so
 * broadcasts reach only receivers in this process. A receiver must be unregistered through this
 * same manager to stop receiving them.
 */
package app.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcaster {
    public LocalBroadcastManager broadcastManager;

    public LocalBroadcaster(@NonNull Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        broadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }
}
