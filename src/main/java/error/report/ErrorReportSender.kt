package error.report

import androidx.annotation.RestrictTo
import com.facebook.GraphRequest
import com.facebook.FacebookSdk
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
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
        InstrumentUtility.getInstrumentReportDir()?.listFiles(ReportFilenameFilter) ?: emptyArray()

    @JvmStatic
    fun sendReport(name: String?) {
        try {
            // Any exception while sending a single report is swallowed, so callers never see a
            // failure.
            ErrorReportData(name).save()
        } catch (_: Exception) {
            return
        }
    }

    @JvmStatic
    fun sendPendingReports() {
        // Nothing is listed or sent while Utility reports data processing restricted.
        if (Utility.isDataProcessingRestricted) {
            return
        }
        // Gather list of pending reports
        val pendingReports = listReportFiles()
            .map(::ErrorReportData)
            .filter(ErrorReportData::isValid)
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
        InstrumentUtility.sendReports("error_reports", reportsToSend,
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
                        pendingReports.take(1000).forEach(ErrorReportData::clear)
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
     * Order comes from ErrorReportData.compareTo.
     */
    private object ReportComparator : Comparator<ErrorReportData> {
        override fun compare(first: ErrorReportData, second: ErrorReportData): Int = first.compareTo(second)
    }
}
