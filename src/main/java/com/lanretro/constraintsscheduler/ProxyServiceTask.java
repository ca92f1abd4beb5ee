/*
 * Unbound service switched on and off by the action of its start intents. The stop action clears
 * the shared running flag and ends the service, the start action sets the flag, and any other
 * action leaves the flag unchanged.
 */
package com.lanretro.constraintsscheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import logging.Logger;

/**
 * Background service that is started with the start action and stops itself
 * on the stop action; {@link #running} tells whether it was started.
 */
public class ProxyServiceTask extends Service {

    /**
     * Static and process-wide; onDestroy does not reset it, so it reflects the last start or stop
     * action this service handled.
     */
    public static boolean running;

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.debug("ProxyServiceTask", "Proxy Background Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanretro.constraintsscheduler.stop.proxy.service".equals(action)) {
                Logger.debug("ProxyServiceTask", "Stopping Proxy Background Service");
                running = false;
                stopSelf();
                // Not sticky, so the system will not recreate the service after this stop.
                return START_NOT_STICKY;
            } else if ("com.lanretro.constraintsscheduler.start.proxy.service".equals(action)) {
                Logger.debug("ProxyServiceTask", "Starting Proxy Background Service");
                running = true;
            }
        }

        // Sticky, so if the process is killed the system recreates the service and calls this
        // again with a null intent, which the null check above handles.
        return START_STICKY;
    }
}
