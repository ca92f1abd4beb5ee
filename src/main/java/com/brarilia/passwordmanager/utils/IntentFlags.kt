package com.brarilia.passwordmanager.utils

import android.app.PendingIntent

/**
 * PendingIntent flags: immutable for notifications and services, mutable where the system fills
 * in extras (autofill).
 */
object IntentFlags {

    val pendingIntentFlags: Int
        get() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun flags(): Int = pendingIntentFlags

    fun pendingFlags(): Int = pendingIntentFlags

    fun createPendingIntentExtraFlags(): Int = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
}
