// Stand-in for play-services-gcm (com.google.android.gms.gcm), which Maven Central doesn't serve:
// the service whose onRunTask GcmNetworkManager's worker calls on a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    /** Returns GcmNetworkManager.RESULT_SUCCESS, RESULT_RESCHEDULE or RESULT_FAILURE. */
    public abstract int onRunTask(TaskParams params);

    /** Called by the library when its scheduled tasks were lost; WorkManager keeps them. */
    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    int run(Context context, TaskParams params) {
        attachBaseContext(context);
        onCreate();
        try {
            return onRunTask(params);
        } finally {
            onDestroy();
        }
    }
}
