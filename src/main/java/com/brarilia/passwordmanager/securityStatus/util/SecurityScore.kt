package com.brarilia.passwordmanager.securityStatus.util

/**
 * The security status as the screen shows it: the calculation state, and the progress (while
 * calculating) or the score (when finished).
 */
data class SecurityScore(val statusType: SSStatusTypeEnum, val score: Int = 0)
