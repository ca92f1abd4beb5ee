/*
 * Holds one breach result as an immutable value with getters, compared and hashed by all of its
 * fields.
 */
package app.securitystatus

import com.brarilia.passwordmanager.database.room.entities.BreachSource

import java.util.Date

/**
 * isAlert defaults to true and domain to an empty string; AccountSecurityStatus creates records
 * without passing a domain.
 */
class BreachRecord(
    private val breachId: String,
    private val isAlert: Boolean = true,
    private val source: BreachSource,
    private val timestamp: Date,
    private val domain: String = ""
) {
    fun getTimestamp(): Date = timestamp

    fun getDomain(): String = domain

    fun getBreachId(): String = breachId

    fun getSource(): BreachSource = source

    fun isAlert(): Boolean = isAlert


    /**
     * Two records are equal only when all five fields match; the reference check returns early for
     * the same instance.
     */
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> {
                return true
            }

            other !is BreachRecord -> {
                return false
            }

            breachId != other.breachId -> {
                return false
            }

            isAlert != other.isAlert -> {
                return false
            }

            source != other.source -> {
                return false
            }

            timestamp != other.timestamp -> {
                return false
            }

            domain != other.domain -> {
                return false
            }

            else -> return true
        }
    }

    /**
     * Combines the same five fields with the multiplier 31, so records that are equal under equals
     * get equal hashes.
     */
    override fun hashCode(): Int {
        return (((((breachId.hashCode() * 31 + (if (isAlert) 1 else 0)) * 31 + source.hashCode()) * 31 + timestamp.hashCode()) * 31) + domain.hashCode())
    }

    override fun toString(): String {
        return "Breach(id=$breachId, isAlert=$isAlert, source=$source, breachTimestamp=$timestamp, domain=$domain)"
    }
}
