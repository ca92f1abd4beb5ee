// Stand-in for play-services-gcm (com.google.android.gms.gcm), which Maven Central doesn't serve:
// schedules the tasks with WorkManager, one unique work per service and tag; its worker runs the
// task's GcmTaskService and turns the result into the worker's.
package com.google.android.gms.gcm;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String KEY_SERVICE = "gcm_service";
    private static final String KEY_TAG = "gcm_tag";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        // Every value but NETWORK_STATE_UNMETERED requires a connection here, so a task that asks
        // for the library's NETWORK_STATE_ANY will not run offline.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(task.requiredNetwork == Task.NETWORK_STATE_UNMETERED
                        ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresCharging(task.requiresCharging)
                .build();
        Data input = new Data.Builder().putString(KEY_SERVICE, task.serviceName).putString(KEY_TAG, task.tag).build();
        String name = workName(task.tag, task.serviceName);
        WorkManager workManager = WorkManager.getInstance(context);
        if (task instanceof PeriodicTask) {
            PeriodicTask periodic = (PeriodicTask) task;
            // WorkManager raises a period under 15 minutes and a flex under 5 minutes to those
            // floors, so shorter periods than the library allows are not kept.
            workManager.enqueueUniquePeriodicWork(name,
                    task.updateCurrent ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(TaskWorker.class, periodic.getPeriod(), TimeUnit.SECONDS,
                            periodic.getFlex(), TimeUnit.SECONDS)
                            .setConstraints(constraints).setInputData(input).build());
        } else {
            workManager.enqueueUniqueWork(name,
                    task.updateCurrent ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(TaskWorker.class)
                            .setInitialDelay(((OneoffTask) task).windowStart, TimeUnit.SECONDS)
                            .setConstraints(constraints).setInputData(input).build());
        }
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(tag, service.getName()));
    }

    private static String workName(String tag, String serviceName) {
        return "gcm:" + serviceName + ":" + tag;
    }

    /** Runs one scheduled task: RESULT_RESCHEDULE retries it later, RESULT_FAILURE drops this run. */
    public static class TaskWorker extends Worker {
        public TaskWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            GcmTaskService service;
            try {
                service = (GcmTaskService) Class.forName(getInputData().getString(KEY_SERVICE))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return Result.failure();
            }
            int result = service.run(getApplicationContext(), new TaskParams(getInputData().getString(KEY_TAG), null));
            return result == RESULT_SUCCESS ? Result.success()
                    : result == RESULT_RESCHEDULE ? Result.retry() : Result.failure();
        }
    }
}
