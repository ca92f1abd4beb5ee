/*
 * Maps an integer score to a SecurityScoreType, testing CRITICAL first, then AVERAGE, with SECURE
 * for anything else.
 */
package app.securitystatus

import com.brarilia.passwordmanager.securityStatus.util.SecurityScoreType

class SecurityScoreLevel(value: Int) {

    val scoreType: SecurityScoreType = when {
        SecurityScoreType.CRITICAL.contains(value) -> SecurityScoreType.CRITICAL
        SecurityScoreType.AVERAGE.contains(value) -> SecurityScoreType.AVERAGE
        else -> SecurityScoreType.SECURE
    }
}
