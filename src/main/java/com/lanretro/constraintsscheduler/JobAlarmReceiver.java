package com.lanretro.constraintsscheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.jobs.JobEngine;
import app.jobs.JobStorage;

/**
 * Runs a scheduled job when its alarm fires, provided the job id in the intent
 * still matches the one stored for that job class.
 */
public class JobAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String jobClassName = intent.getStringExtra("job_class");
        // Reads as -1 when the extra is absent.
        int jobId = intent.getIntExtra("job_id", -1);
        JobStorage jobStorage = new JobStorage(context);

        // Check for corresponding jobId
        int realJobId = jobStorage.getJobId(jobClassName);

        // The alarm only runs the job when its id matches the stored one; a null class name never
        // runs, even if the ids match.
        if (jobClassName != null && jobId == realJobId) {
            JobEngine.getInstance().runJob(jobClassName);
        }
    }
}
