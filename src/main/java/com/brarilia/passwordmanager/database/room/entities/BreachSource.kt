package com.brarilia.passwordmanager.database.room.entities

import crash.CrashReporter

/**
 * Describe the origin of the breach scan.
 *
 */
enum class BreachSource(internal val source: String) {
    /** username breach from HIBP */
    HIBP_BREACHED_USERNAME("hibpBreachedUsername"),
    /** password breach from HIBP */
    HIBP_BREACHED_PASSWORD("hibpBreachedPassword"),
    /** website breach from HIBP */
    HIBP_BREACHED_WEBSITE("hibpBreachedWebsite"),
    BRARILIA_BREACHED_WEBSITE("brariliaBreachedWebsite"),
    /** breach from AUC */
    AUC("auc"),
    /** W/o breach source */
    UNKNOWN("unknown"),
    /** Dependent warnings */
    DEPENDENT_WARNINGS("dependentWarnings");

    companion object {
        /**
         * Maps a stored source string back to its constant. Matching is exact and case-sensitive.
         */
        fun fromSource(source: String): BreachSource {
            return when (source) {
                HIBP_BREACHED_USERNAME.source -> HIBP_BREACHED_USERNAME
                HIBP_BREACHED_PASSWORD.source -> HIBP_BREACHED_PASSWORD
                HIBP_BREACHED_WEBSITE.source -> HIBP_BREACHED_WEBSITE
                BRARILIA_BREACHED_WEBSITE.source -> BRARILIA_BREACHED_WEBSITE
                AUC.source -> AUC
                DEPENDENT_WARNINGS.source -> DEPENDENT_WARNINGS
                else -> {
                    // An unmatched string is reported as a non-fatal exception and yields UNKNOWN
                    // instead of throwing.
                    CrashReporter.getInstance().recordException(BreachSourceUnknownException(source))
                    UNKNOWN
                }
            }
        }
    }
}
