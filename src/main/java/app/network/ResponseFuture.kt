/*
 * Blocks a caller until a network callback delivers a JSONObject or a VolleyError, and exposes the
 * outcome as a java.util.concurrent.Future. The executeOn* callbacks store the result and signal a
 * condition on a ReentrantLock. awaitResult waits on that condition, then either returns the
 * response or throws. An error takes precedence over a response, and cancellation is not
 * supported.
 */
package app.network

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock

class ResponseFuture : Future<JSONObject>, NetworkResultListener {

    private val TAG = ResponseFuture::class.java.simpleName

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var done = false
    private var response: JSONObject? = null
    private var error: VolleyError? = null

    /**
     * A null timeout waits without limit. Zero or a negative value does not wait, so an unfinished
     * future throws TimeoutException at once. The method waits once, then rechecks the state.
     */
    fun awaitResult(timeoutMillis: Long?): JSONObject {

        lock.lock()

        try {
            if (error != null) {
                throw ExecutionException(error)
            } else if (done) {
                return response!!
            } else if (timeoutMillis == null) {
                condition.await()       //await indefinitely
            } else if (timeoutMillis > 0) {
                condition.await(timeoutMillis, TimeUnit.MILLISECONDS)    //await with timeout
            }

            if (error != null) {
                throw ExecutionException(error)
            } else if (!done) {
                throw TimeoutException()
            }

            return response!!

        } finally {
            lock.unlock()
        }
    }

    override fun get(): JSONObject {

        try {
            return awaitResult(null)
        } catch (e: TimeoutException) {
            // With no timeout a TimeoutException is not expected here, so it is rethrown as an
            // AssertionError.
            throw AssertionError(e)
        }
    }

    override fun get(timeout: Long, unit: TimeUnit): JSONObject {
        // Converts any unit to milliseconds; for example, 2 seconds becomes 2000.
        return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit))
    }

    @Synchronized override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

    @Synchronized override fun isCancelled(): Boolean = false

    override fun isDone(): Boolean = done || error != null

    @Synchronized override fun executeOnSuccess(response: JSONObject) {

        this.response = response
        done = true
        lock.lock()

        try {
            // Wakes every thread blocked in awaitResult.
            condition.signalAll()
        } finally {
            lock.unlock()
        }
    }

    @Synchronized override fun executeOnError(error: VolleyError) {

        this.error = error
        lock.lock()

        try {
            condition.signalAll()
        } finally {
            lock.unlock()
        }
    }
}
