package app.authenticator.viewmodel

import android.content.Context
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo
import com.brarilia.passwordmanager.services.UserStatsWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent

class ManualAuthenticatorViewModel : AuthenticatorViewModel() {
    private val repo: AuthenticatorsDataRepo =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo
    private val maxLength: Int =
        PManagerApplication.instance.resources.getInteger(R.integer.max_key_length)
    var trackingEnabled: Boolean = true

    override fun saveAuthenticator(authenticator: Authenticator2) {
        // Tracking runs after the save, only when trackingEnabled is set.
        super.saveAuthenticator(authenticator)
        if (trackingEnabled) {
            trackManualAdd(authenticator)
        }
    }

    fun findAuthenticator(authenticatorId: String): Authenticator2? =
        repo.getById(authenticatorId)

    fun getMostUsedUsername(context: Context): String {
        // The user name used most across the vault; empty when there is none.
        return UserStatsWorker.getMostUsedUsername(context)
    }

    /**
     * Remove whitespace characters (space, tabulation, lf, cr)
     */
    private fun stripWhitespace(str: String): String {
        return str.replace("\\s".toRegex(), "")
    }

    /**
     * Format and cut off the provided string for display, ex. "abcd efgh ijkl mnop..."
     */
    fun formatSecret(s: String): String {
        // strip whitespace
        var displayString = s
        // Whitespace is removed before truncation, so maxLength counts only visible characters.
        displayString = stripWhitespace(displayString)

        if (displayString.length > maxLength) {
            displayString = displayString.substring(0, maxLength)
        }

        // break up the secret into groups of four to make it easier to read and write down
        val Len = displayString.length
        // Fewer than four characters are returned without grouping.
        if (Len < 4) {
            return displayString
        }

        // Example: 10 chars gives numSubstrings 1 and divisibleLength 4. The loop emits groups at
        // 0 and 4 ("abcd efgh "), then "ij" is appended.
        val numSubstrings = (Len - 4) / 4
        val divisibleLength = numSubstrings * 4
        var formattedString = ""

        var i = 0
        while (i <= divisibleLength) {
            formattedString += displayString.substring(i, i + 4)
            formattedString += " "
            i += 4
        }

        // handle remaining characters (which aren't divisible by four)
        if (Len % 4 > 0) {
            val remainderOffset = Len - displayString.length % 4
            formattedString += displayString.substring(remainderOffset, Len)
        } else {
            // Length is a multiple of four, so this drops the trailing space left by the last
            // group.
            formattedString = formattedString.substring(0, formattedString.length - 1)
        }

        return formattedString
    }

    fun trackManualAdd(authenticator: Authenticator2) {
        RateMeManager.incrementDelightfulActions()
        logEvent(
            TrackingEvents.authenticatorCreated,
            mapOf(
                "add_mode" to "manual",
                "context" to if (domain == null) {
                    Tracking.OccurrenceContext.AUTHENTICATOR.value
                } else {
                    Tracking.OccurrenceContext.PASSWORD.value
                },
                "service_name" to authenticator.service,
                "domain" to domain
            )
        )
    }
}
