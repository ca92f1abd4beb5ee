/*
 * Enables the Facebook SDK's crash-shield, error-report and ANR handlers, but only after the SDK
 * is initialized. Each handler is enabled only when the feature manager reports its feature as on.
 * Each feature is checked through its own listener object.
 */
package app.crashreport

import androidx.annotation.RestrictTo
import com.facebook.FacebookSdk
import com.facebook.internal.FeatureManager
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.internal.instrument.errorreport.ErrorReportHandler

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object FacebookCrashSetup {
    @JvmStatic
    fun enableReports() {
        // Before the SDK is initialized, no feature is checked, so no handler is enabled by this
        // call.
        if (!FacebookSdk.isInitialized()) {
            return
        }
        // The three checks are independent, so one disabled feature does not stop the other
        // handlers from turning on.
        FeatureManager.checkFeature(FeatureManager.Feature.CrashReport, CrashReportListener)
        FeatureManager.checkFeature(FeatureManager.Feature.ErrorReport, ErrorReportListener)
        FeatureManager.checkFeature(FeatureManager.Feature.AnrReport, AnrReportListener)
    }

    object CrashReportListener : FeatureManager.Callback {
        /**
         * When enabled is false, the expression yields Unit and leaves the handler untouched.
         */
        override fun onCompleted(enabled: Boolean) =
            if (enabled) CrashShieldHandler.enable() else Unit
    }

    object ErrorReportListener : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) =
            if (enabled) ErrorReportHandler.enable() else Unit
    }

    object AnrReportListener : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) =
            if (enabled) ANRHandler.enable() else Unit
    }
}
