package error.report

import androidx.annotation.RestrictTo
import app.crashreport.ReportStorage
import app.token.cache.TokenCache
import com.facebook.GraphRequest
import com.facebook.FacebookSdk
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FilenameFilter

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object ErrorReportSender {

    @JvmStatic
    fun sendReportsIfReady() {
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            sendPendingReports()
        }
    }

    @JvmStatic
    fun listReportFiles() =
        ReportStorage.getReportDir()?.listFiles(ReportFilenameFilter) ?: emptyArray()

    @JvmStatic
    fun sendReport(name: String?) {
        try {
            // Any exception while sending a single report is swallowed, so callers never see a
            // failure.
            ErrorReport(name).send()
        } catch (_: Exception) {
            return
        }
    }

    @JvmStatic
    fun sendPendingReports() {
        // Nothing is listed or sent while TokenCache reports disabled.
        if (TokenCache.isDisabled()) {
            return
        }
        // Gather list of pending reports
        val pendingReports = listReportFiles()
            .map(::ErrorReport)
            .filter(ErrorReport::isReadyToSend)
            .sortedWith(ReportComparator)

        // Must pick the first 1000 if more than that.
        val reportsToSend = JSONArray().apply {
            // The sorted order decides which reports fit under the cap. For example, 1500 pending
            // reports put 1000 into the array.
            for (i in pendingReports.indices) {
                if (i >= 1000) break
                put(pendingReports[i])
            }
        }
        // Send the call. If it succeeded, delete those files.
        ReportStorage.postReports("error_reports", reportsToSend,
            GraphRequest.Callback { response ->
                try {
                    // When response.error is non-null, the callback returns early and no file is
                    // deleted.
                    response.error?.let {
                        return@Callback
                    }

                    val result = response.jsonObject
                    // Files are deleted only when success is true. A JSONException leaves them in
                    // place.
                    if (result?.getBoolean("success") == true) {
                        pendingReports.forEach(ErrorReport::delete)
                    }
                } catch (_: JSONException) {
                    // Do nothing
                }
            })
    }

    private object ReportFilenameFilter : FilenameFilter {
        /**
         * Accepts names such as error_log_42.json: the prefix, one or more digits, then json.
         */
        override fun accept(dir: File?, name: String): Boolean =
            name.matches(Regex(String.format("^%s[0-9]+.json\$", "error_log_")))
    }

    /**
     * Order comes from ErrorReport.compareTo.
     */
    private object ReportComparator : Comparator<ErrorReport> {
        override fun compare(first: ErrorReport, second: ErrorReport): Int = first.compareTo(second)
    }
}
