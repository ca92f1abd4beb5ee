// Stand-in for firebase-jobdispatcher (com.firebase.jobdispatcher), which Maven Central doesn't
// serve: only the members the app calls. Jobs are handed to WorkManager, one unique work per tag;
// JobWorker runs the job's JobService.
package com.firebase.jobdispatcher

import android.content.Context
import android.os.Bundle
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.bundleOf
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

private const val KEY_SERVICE = "jobdispatcher_service"
private const val KEY_TAG = "jobdispatcher_tag"
private const val EXTRA_PREFIX = "extra:"

private fun workName(tag: String) = "jobdispatcher:$tag"

class GooglePlayDriver(context: Context) {
    internal val context: Context = context.applicationContext
}

class FirebaseJobDispatcher(driver: GooglePlayDriver) {
    private val workManager = WorkManager.getInstance(driver.context)

    class ScheduleFailedException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

    fun newJobBuilder() = Job.Builder()

    fun cancel(tag: String) {
        workManager.cancelUniqueWork(workName(tag))
    }

    /** A recurring job runs once in every windowEnd seconds, in its last (windowEnd - windowStart). */
    fun mustSchedule(job: Job) {
        val extras = job.extras?.let { bundle -> bundle.keySet().map { EXTRA_PREFIX + it to bundle.get(it) } }.orEmpty()
        val input = workDataOf(KEY_SERVICE to job.service.name, KEY_TAG to job.tag, *extras.toTypedArray())
        // Only ON_ANY_NETWORK is read here; any other flag given to setConstraints, such as the
        // library's unmetered or charging ones, is ignored.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (Constraint.ON_ANY_NETWORK in job.constraints) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED)
            .build()
        val trigger = job.trigger
        val operation = if (job.recurring) {
            // WorkManager raises a period under 15 minutes and a flex under 5 minutes to those
            // floors, so short recurring windows that the library honours run less often here.
            workManager.enqueueUniquePeriodicWork(
                workName(job.tag),
                if (job.replaceCurrent) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<JobWorker>(
                    trigger.windowEnd.toLong(), TimeUnit.SECONDS,
                    (trigger.windowEnd - trigger.windowStart).toLong(), TimeUnit.SECONDS
                ).setConstraints(constraints).setInputData(input).build()
            )
        } else {
            // A one-off job here waits windowStart seconds and then has no deadline; windowEnd,
            // which bounds the run in the library, is not used.
            workManager.enqueueUniqueWork(
                workName(job.tag),
                if (job.replaceCurrent) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<JobWorker>().setInitialDelay(trigger.windowStart.toLong(), TimeUnit.SECONDS)
                    .setConstraints(constraints).setInputData(input).build()
            )
        }
        try {
            operation.result.get()
        } catch (e: ExecutionException) {
            throw ScheduleFailedException(e.cause?.message, e.cause)
        }
    }
}

class Job private constructor(builder: Builder) {
    internal val service: Class<out JobService> = builder.service!!
    internal val tag: String = builder.tag!!
    internal val recurring = builder.recurring
    internal val trigger = builder.trigger
    internal val replaceCurrent = builder.replaceCurrent
    internal val constraints = builder.constraints
    internal val extras = builder.extras

    class Builder {
        internal var service: Class<out JobService>? = null
        internal var tag: String? = null
        internal var recurring = false
        internal var trigger = Trigger.executionWindow(0, 0)
        internal var replaceCurrent = false
        internal var constraints = IntArray(0)
        internal var extras: Bundle? = null

        fun setService(service: Class<out JobService>) = apply { this.service = service }
        fun setTag(tag: String) = apply { this.tag = tag }
        /** WorkManager keeps every job across reboots, as Lifetime.FOREVER asks. */
        fun setLifetime(lifetime: Int) = this
        fun setRecurring(recurring: Boolean) = apply { this.recurring = recurring }
        fun setTrigger(trigger: JobTrigger) = apply { this.trigger = trigger }
        fun setReplaceCurrent(replaceCurrent: Boolean) = apply { this.replaceCurrent = replaceCurrent }
        fun setConstraints(vararg constraints: Int) = apply { this.constraints = constraints }
        fun setExtras(extras: Bundle?) = apply { this.extras = extras }
        fun build() = Job(this)
    }
}

object Lifetime {
    const val FOREVER = 2
}

object Constraint {
    const val ON_ANY_NETWORK = 2
}

/** A window in seconds from scheduling (or from the start of each period, when recurring). */
class JobTrigger internal constructor(internal val windowStart: Int, internal val windowEnd: Int)

object Trigger {
    @JvmStatic
    fun executionWindow(windowStart: Int, windowEnd: Int) = JobTrigger(windowStart, windowEnd)
}

class JobParameters(val tag: String, val extras: Bundle?)

class JobWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private var service: JobService? = null
    private var job: JobParameters? = null

    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val extras = inputData.keyValueMap.filterKeys { it.startsWith(EXTRA_PREFIX) }
            .map { (key, value) -> key.removePrefix(EXTRA_PREFIX) to value }
        val job = JobParameters(inputData.getString(KEY_TAG)!!, bundleOf(*extras.toTypedArray())).also { this.job = it }
        val service = Class.forName(inputData.getString(KEY_SERVICE)!!).getDeclaredConstructor().newInstance() as JobService
        this.service = service
        service.start(applicationContext, job, completer)
        "job ${job.tag}"
    }

    override fun onStopped() {
        // The Boolean that onStopJob returns is dropped here, whereas the library reschedules the
        // job when it is true.
        job?.let { service?.onStopJob(it) }
    }
}
