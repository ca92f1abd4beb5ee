// Stand-in for firebase-jobdispatcher (com.firebase.jobdispatcher), which Maven Central doesn't
// serve: the service a job runs in. FirebaseJobDispatcher's worker (JobWorker) calls onStartJob on
// the main thread; when it returns true, the job ends at jobFinished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

public abstract class JobService extends Service {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    /** Returns whether work is still going on; if so, jobFinished must be called when it ends. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns whether the stopped job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        completer.set(needsReschedule ? ListenableWorker.Result.retry() : ListenableWorker.Result.success());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void start(Context context, JobParameters job, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        attachBaseContext(context);
        onCreate();
        if (!onStartJob(job)) {
            completer.set(ListenableWorker.Result.success());
        }
    }
}
