// Stand-in for Anko (org.jetbrains.anko, anko-commons), which Maven Central doesn't serve: only the
// members the app calls. doAsync runs its task on a thread pool, uiThread and runOnUiThread post to
// the main looper, AnkoLogger.d writes to android.util.Log.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val backgroundExecutor: ExecutorService by lazy { Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors()) }
private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

private fun onMainThread(f: () -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else mainHandler.post(f)
}

/** Holds the receiver of doAsync weakly, so uiThread skips its block once the receiver is gone. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> = doAsync(exceptionHandler, backgroundExecutor, task)

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    executorService: ExecutorService,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
        }
        Unit
    }
}

/** Runs f with the receiver on the main thread; false when the receiver was already collected. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    onMainThread { f(ref) }
    return true
}

fun Context.runOnUiThread(f: Context.() -> Unit) = onMainThread { f() }

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.d(message: Any?) {
    Log.d(loggerTag, message.toString())
}
