package com.brarilia.passwordmanager.securityStatus.util

/**
 * Security Status possible issues and their score
 */
enum class SecurityStatusScore(val securityScore: Int) {
    /**
     * Score per issue type: alerts and weak passwords count 100, the others 50.
     */
    BREACH_ALERT(100),
    BREACH_WARNING(50),
    HTTP_WEBSITES(50),
    REUSED_PASSWORD(50),
    MEDIUM_PASSWORD(50),
    WEAK_PASSWORD(100),
    AUC_ALERT(100)
}
