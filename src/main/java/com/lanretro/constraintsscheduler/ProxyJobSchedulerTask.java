/*
 * JobService that only logs when the system starts or stops its job and does no work of its own.
 */
package com.lanretro.constraintsscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import logging.Logger;

@RequiresApi(api = Build.VERSION_CODES.O)
public class ProxyJobSchedulerTask extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.debug("ProxyJobSchedulerTask", "Starting job");
        // Returning true tells the system the job keeps running after this method returns, until
        // jobFinished is called or the system stops it.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Logger.debug("ProxyJobSchedulerTask", "Stopping job.");
        // Returning true asks the system to reschedule the job after this stop.
        return true;
    }
}
