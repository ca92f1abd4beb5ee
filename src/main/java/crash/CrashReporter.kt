package crash

import android.util.Log

/**
 * Stands in for the crash-reporting service (no crash backend can be reached here): recorded
 * exceptions are written to the log.
 */
class CrashReporter private constructor() {

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recorded exception", throwable)
    }

    fun logException(throwable: Throwable) = recordException(throwable)

    fun report(throwable: Throwable) = recordException(throwable)

    companion object {
        private const val TAG = "CrashReporter"
        private val instance = CrashReporter()

        @JvmStatic
        fun getInstance() = instance
    }
}
