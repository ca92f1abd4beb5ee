/*
 * Keeps unlock material in static fields for as long as this started service lives. onStartCommand
 * stores the keys from an intent carrying extra_pas and sets isUnlocked. A later start while
 * unlocked only cancels the relock alarm. A start that is neither unlocked nor carries keys stops
 * the service. onCreate, onDestroy and stop clear the state. When the task is removed, a repeating
 * alarm keeps restarting the service through the same PendingIntent that the unlocked branch
 * cancels.
 */
package com.brarilia.passwordmanager.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.brarilia.passwordmanager.utils.IntentFlags;

import java.util.concurrent.TimeUnit;

public class LockService extends Service {

    public final static String TAG = LockService.class.getSimpleName();
    public final static long LOCK_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    public static String decryptionKey = null;
    public static String fileKey = null;
    public static boolean isUnlocked = false;

    public LockService() {
    }

    /**
     * isUnlocked is reset before stopping, so a start command that arrives before onDestroy
     * already sees the service as locked.
     */
    public static void stop(Context context) {
        isUnlocked = false;
        context.stopService(new Intent(context, LockService.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        decryptionKey = null;
        fileKey = null;
    }

    @Override
    public void onDestroy() {
        isUnlocked = false;
        decryptionKey = null;
        fileKey = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Alarm-driven restarts carry no extra_pas. While unlocked, this branch cancels that
        // alarm, so it fires at most once per task removal.
        if (isUnlocked) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(createServicePendingIntent());
            }

            return START_REDELIVER_INTENT;
        }

        if (intent != null && intent.hasExtra("extra_pas")) {
            decryptionKey = intent.getStringExtra("extra_pas");
            fileKey = intent.getStringExtra("extra_file_key");
            isUnlocked = true;
            return START_REDELIVER_INTENT;
        }
        // Reached for a null intent or one without extra_pas while locked. Stopping here also runs
        // onDestroy, which clears both keys.
        stop(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // With ELAPSED_REALTIME and a trigger time of 0, the first alarm is already due, so it
            // fires right away and then every 30 000 ms. This non-wakeup type does not wake a
            // sleeping device.
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    0L,
                    30 * 1000,
                    createServicePendingIntent()
            );
        }
    }

    public final PendingIntent createServicePendingIntent() {
        // The request code and intent must match the ones used when the alarm was set, or the
        // cancel call in onStartCommand would not find the pending alarm.
        int requestCode = 552;
        Intent intent = new Intent(getApplicationContext(), LockService.class);
        intent.setPackage(getPackageName());

        return PendingIntent.getService(this, requestCode, intent, IntentFlags.INSTANCE.getPendingIntentFlags());
    }
}
