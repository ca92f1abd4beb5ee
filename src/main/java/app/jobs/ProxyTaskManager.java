/*
 * Schedules and cancels a single JobScheduler job, under a fixed id, that runs
 * ProxyJobSchedulerTask. startProxy schedules it only when no pending job with that id exists.
 * stopProxy cancels it by the same id. The job's override deadline is zero, so the system may run
 * it at once.
 */
package app.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import logging.Logger;

import com.lanretro.constraintsscheduler.ProxyJobSchedulerTask;

import java.util.List;

/**
 * This class schedules/cancels a proxy JobService.
 */
public class ProxyTaskManager {

    private static final String TAG = "ProxyTaskManager";

    /**
     * The scheduling check, schedule and cancel all rely on this id. Any other job of this app
     * with the same id would be treated as the proxy.
     */
    private static final int PROXY_JOB_INFO_ID = 1456267;

    public final Context context;

    public ProxyTaskManager(@NonNull Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public boolean isProxyJobScheduled() {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only this app's pending jobs are returned, so a match means the proxy is still waiting
        // to run.
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo info : jobs) {
            if (info.getId() == PROXY_JOB_INFO_ID) {
                Logger.info(TAG, "Service is already running");
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void scheduleProxyJob() {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!isProxyJobScheduled()) {
            JobInfo.Builder builder = new JobInfo.Builder(PROXY_JOB_INFO_ID, new ComponentName(context.getPackageName(), ProxyJobSchedulerTask.class.getName()));
            // A zero deadline lets the job run right away, without waiting on any other condition.
            builder.setOverrideDeadline(0);
            int result = jobScheduler.schedule(builder.build());
            // schedule returns RESULT_FAILURE (0) or RESULT_SUCCESS (1), so any value of zero or
            // below is treated as failure.
            if (result <= 0) {
                Logger.error(TAG, "Something went wrong while starting scheduling the job.");
            } else {
                Logger.info(TAG, "Job scheduled.");

            }
        }

    }

    public void startProxy() {
        scheduleProxyJob();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void cancelProxyJob() {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling when no job with this id is pending has no effect.
        jobScheduler.cancel(PROXY_JOB_INFO_ID);
        Logger.info(TAG, "JobScheduler Job " + " canceled.");
    }

    public void stopProxy() {
        cancelProxyJob();
    }
}
