/*
 * Schedules constraint jobs by class name, stores them through JobStorage, and arms alarms or
 * broadcast triggers to run them. initialize creates the single instance on the main thread, and
 * loadJobs reschedules every stored job. scheduleJob saves a job info and reschedules it.
 * rescheduleJob either arms an alarm or registers the job's trigger action with the
 * ActionRegistry, and both paths lead to runJob. runJob creates the ConstraintJob by reflection,
 * records it as running and executes it. The job then calls onJobFinished, which keeps periodic
 * jobs with their last execution time and removes one-shot jobs.
 */
package app.jobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanretro.constraintsscheduler.CSIllegalArgumentException;
import com.lanretro.constraintsscheduler.CSIllegalThreadException;
import com.lanretro.constraintsscheduler.JobAlarmReceiver;

import java.util.HashMap;
import java.util.List;

import logging.Logger;

public class JobEngine {
    private static final String TAG = "ConstraintsScheduler";
    public static JobEngine instance;
    public final Context appContext;
    public ActionRegistry registry;
    /**
     * Jobs that are running, keyed by class name; an entry exists from runJob until onJobFinished
     * or cancelJob removes it.
     */
    public final HashMap<String, ConstraintJob> jobs = new HashMap<>();

    public JobEngine(Context context) {
        appContext = context.getApplicationContext();
        registry = new ActionRegistry(context);
    }

    public static JobEngine getInstance() {
        return instance;
    }

    @MainThread
    public static void initialize(@NonNull Context context) {
        if(null ==context){
            Logger.error(TAG, "context can not be null");
            throw new CSIllegalArgumentException();
        }

        if(!isOnMainThread(context)){
            Logger.error(TAG, "Initialization must be called on main thread");
            throw new CSIllegalThreadException();
        }

        // Repeated calls keep the first instance and its context.
        if (instance != null) {
            Logger.debug(TAG, "Engine is already initialized");
            return;
        }
        instance = new JobEngine(context);
        // loadJobs goes through getScheduledJobNames, which checks the main thread, so
        // initialization has to finish on it.
        instance.loadJobs();
    }

    public static boolean isOnMainThread(Context context) {
        // Compares the id of the main looper's thread with the id of the calling thread.
        return context.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    @MainThread
    public void cancelJob(@NonNull String jobClass) {
        if (!isOnMainThread(appContext)) {
            Logger.error(TAG, "Initialization must be called on main thread");
            throw new CSIllegalThreadException();
        }
        JobStorage jobStorage = new JobStorage(appContext);
        if (jobs.containsKey(jobClass)) {
            Logger.debug(TAG, "cancelJob");
            ConstraintJob job = jobs.get(jobClass);
            // Removed from the map before cancel, so the cancelled job is no longer reported as
            // running.
            jobs.remove(jobClass);
            job.cancel();
        }
        Logger.debug(TAG, "unregisterJob");
        registry.unregister(jobClass);
        // cancelAlarm looks up the job id in storage, so it runs before the stored record is
        // removed.
        cancelAlarm(jobClass);
        Logger.debug(TAG, "removeJob");
        jobStorage.removeJob(jobClass);
    }

    public final boolean cancelAlarm(String className){
        Logger.debug(TAG, "cancelAlarm");
        int alarmIntentId = new JobStorage(appContext).getJobId(className);
        // -1 means there is no stored id, so nothing is cancelled and false is returned.
        if(alarmIntentId != -1) {
            DependencyProvider dependencyProvider = new DependencyProvider();
            AlarmManager am = dependencyProvider.getAlarmManager(appContext);
            Intent intent = new Intent(appContext, JobAlarmReceiver.class);
            // FLAG_NO_CREATE returns null when no matching pending intent exists. PendingIntent
            // matching ignores extras, so this plain intent finds the one setAlarm built with the
            // same request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, alarmIntentId, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        return (alarmIntentId != -1);
    }

    public void runJob(@NonNull String className) {
        // The alarm and trigger registration are cleared first, so each arming runs the job at
        // most once; periodic jobs are re-armed below.
        cancelAlarm(className);
        registry.unregister(className);
        JobStorage storage = new JobStorage(appContext);

        if(!DependencyProvider.getInstance().getConstraintUtils().isInstantiableConstraint(className)) {
            Logger.debug(TAG, "Got invalid job class, possibly triggered due to previously set alarm (before upgrade), removing job " + className);
            storage.removeJob(className);
            return;
        }

        JobInfo2 info = storage.getJob(className);
        if (null == info) {
            Logger.debug(TAG, "Job does not exists, but triggered due to alarm");
            return;
        }

        long now = System.currentTimeMillis();

        // A running job is not started twice; for a periodic job, its start time is refreshed and
        // the next alarm is armed.
        if(isJobRunning(className)) {
            if(info.hasPeriodicInterval()) {
                jobs.get(className).setStartTime(now);
                setAlarm(info.getPeriodicInterval(), className);
            }
            return;
        }

        // Reflection needs a public no-argument constructor, and any failure is logged and yields
        // null.
        final ConstraintJob job = createJobInstance(className);
        if (null == job) {
            Logger.error(TAG, "Unable to create job, aborting ...");
            return;
        }


        if (info.hasPeriodicInterval()) {
            setAlarm(info.getPeriodicInterval(),className);
        }
        long jobStartTime = storage.getJobStartTime(className);
        // The stored start time, which the constraints use to pick their time-based sets, is set
        // only when it is missing (-1) or in the future, so it keeps the first run's time until
        // onJobFinished resets it.
        if (-1 == jobStartTime || now < jobStartTime) {
            storage.setJobStartTime(className, now);
        }
        job.setStartTime(now);
        job.execute(appContext, info);
        jobs.put(className, job);
        // The proxy starts with each run and is stopped in onJobFinished once no job is running.
        DependencyProvider.getInstance().getProxyTaskManager(appContext).startProxy();
    }

    @MainThread
    public JobInfo2 getJobInfo(@NonNull String className) {
        if (!isOnMainThread(appContext)) {
            Logger.error(TAG, "Initialization must be called on main thread");
            throw new CSIllegalThreadException();
        }
        JobStorage storage = new JobStorage(appContext);
        return storage.getJob(className);
    }

    public final ConstraintJob createJobInstance(String className) {
        ConstraintJob job = null;
        try {
            job = (ConstraintJob) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "Class not found : " + e.getMessage());
        } catch (InstantiationException e) {
            Logger.error(TAG, "Failed to create instance of the class : " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Illegal Access Exception : " + e.getMessage());
        }
        return job;
    }

    @NonNull
    @MainThread
    public List<String> getScheduledJobNames() {
        if (!isOnMainThread(appContext)) {
            Logger.error(TAG, "Initialization must be called on main thread");
            throw new CSIllegalThreadException();
        }
        JobStorage storage = new JobStorage(appContext);
        return storage.getJobClasses();
    }


    /**
     Delay left until the interval has passed since the last execution time; negative once overdue
     */
     public final long computeDelay(long interval, long lastExeTime) {
        long now = System.currentTimeMillis();
        // If lastExeTime is not before now, the full interval is returned. Example: with an
        // interval of 3,600,000, a last run 1,000,000 ms ago gives 2,600,000, and a last run
        // 4,000,000 ms ago gives -400,000.
        return now > lastExeTime ? (lastExeTime + interval - now) : interval;
    }

    /**
     * Scans the stored names linearly and calls getScheduledJobNames, so it throws when called off
     * the main thread.
     */
    public boolean hasJob(String className){
        boolean hasJob = false;
        for(String jobName:getScheduledJobNames()){
            if(className.equals(jobName)){
                hasJob = true;
                break;
            }
        }
        return hasJob;
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public boolean isJobRunning(@NonNull String className) {
        return jobs.containsKey(className);

    }

    public final void loadJobs() {
        List<String> jobList = getScheduledJobNames();
        Logger.debug(TAG, "Number of jobs to load : " + jobList.size());
        JobStorage storage = new JobStorage(appContext.getApplicationContext());

        for (String className : jobList) {
            // Stored classes that fail the instantiability check lose their alarm and their stored
            // record.
            if(!DependencyProvider.getInstance().getConstraintUtils().isInstantiableConstraint(className)) {
                Logger.debug(TAG, "job class is not valid");
                cancelAlarm(className);
                storage.removeJob(className);
                continue;
            }

            rescheduleJob(className);
        }
    }

    public void onJobFinished(String className, long lastStartTime) {
        jobs.remove(className);
        if(jobs.isEmpty()){
            DependencyProvider.getInstance().getProxyTaskManager(appContext).stopProxy();
        }
        JobStorage storage = new JobStorage(appContext);
        JobInfo2 info = storage.getJob(className);
        if (null == info) {
            Logger.debug(TAG, "no job info found return, job may be removed already");
            return;
        }

        // The executed-once mark makes rescheduleJob use the interval, and resetting the start
        // time lets the next run record a fresh one.
        if (info.hasPeriodicInterval()) {
            storage.setJobExecutedOnce(className, true);
            storage.setJobStartTime(className, -1);
            storage.setJobLastExecutionTime(className,lastStartTime);
        } else {
            storage.removeJob(className);
        }
    }

    @MainThread
    public void scheduleJob(@NonNull JobInfo2 jobInfo) {
        if (!isOnMainThread(appContext)) {
            Logger.error(TAG, "Initialization must be called on main thread");
            throw new CSIllegalThreadException();
        }
        String className = jobInfo.getJobClass();
        // The existing job is fully cancelled (running instance, trigger, alarm and record) before
        // the new info is saved.
        if(hasJob(className)){
            Logger.debug(TAG,"Cancel already existing job: "+ className);
            cancelJob(className);
        }

        JobStorage storage = new JobStorage(appContext);
        storage.saveJob(jobInfo);
        rescheduleJob(className);
    }

    public void setAlarm(long delay, String className) {
        Logger.debug(TAG, "Setting alarm for : " + className);
        JobStorage storage = new JobStorage(appContext);
        int jobId = storage.getJobId(className);
        Intent intent = new Intent(appContext, JobAlarmReceiver.class);
        intent.putExtra("job_class", className);
        intent.putExtra("job_id", jobId);

        // The intent is built first, but nothing is armed when there is no stored id.
        if (jobId == -1) {
            return;
        }

        // The request code is the job id, so each job has one pending intent, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, jobId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = DependencyProvider.getInstance().getAlarmManager(appContext);
        am.cancel(pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device; a negative delay puts
        // the trigger time in the past, so the alarm fires as soon as possible.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    public void rescheduleJob(String className){
        JobStorage storage = new JobStorage(appContext.getApplicationContext());
        long lastExeTime = storage.getJobLastExecutionTime(className);
        // When no execution has been recorded, now is stored, so first-run delays count from the
        // first reschedule.
        if(lastExeTime == -1){
            Logger.debug(TAG, "job last execution time is not set");
            lastExeTime = System.currentTimeMillis();
            storage.setJobLastExecutionTime(className,lastExeTime);
        }
        JobInfo2 info = storage.getJob(className);
        long interval = -1;
        if(info.hasPeriodicInterval()) {
            interval = info.getPeriodicInterval();
        }
        // onJobFinished sets executed-once only for periodic jobs, which keep their stored record.
        if(storage.isJobExecutedOnce(className)){
            long delay = computeDelay(interval, lastExeTime);
            setAlarm(delay, className);
        } else {
            String action = info.getInitialTrigger();
            if (action != null) {
                // When both a trigger action and an initial delay are set, whichever comes first
                // calls runJob, which clears the other.
                registry.register(className, action);
            }
            long initialDelay = info.getInitialDelay();
            if(initialDelay != -1) {
                setAlarm(computeDelay(initialDelay, lastExeTime),className);
            } else if (action == null) {
                /* Neither an initial delay nor a trigger action is set:
                 * run after the periodic interval, or right away
                 */
                long delay = info.hasPeriodicInterval() ? computeDelay(interval, lastExeTime) : 0L;
                setAlarm(delay, className);
            }
        }
    }

}
