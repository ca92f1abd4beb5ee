package com.brarilia.passwordmanager.utils

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object SecurityStatusUtils {

    /**
     * The date in the device's medium date format; null when there is no date.
     */
    fun formatDate(context: Context, date: Date?): String? {
        return date?.let { DateFormat.getMediumDateFormat(context).format(it) }
    }
}
