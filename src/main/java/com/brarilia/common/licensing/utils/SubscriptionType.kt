package com.brarilia.common.licensing.utils

import java.io.Serializable

/**
 * A subscription's runtime in months; a runtime of 12 months or more is sold as yearly, a shorter
 * one as monthly.
 */
class SubscriptionType(val duration: Int) : Serializable {
    val name: String
        get() = if (duration >= 12) "yearly" else "monthly"
}
