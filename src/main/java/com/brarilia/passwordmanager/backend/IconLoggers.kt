package com.brarilia.passwordmanager.backend

import android.util.Log

/** Debug log of the backend calls. */
object IconLoggers {

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
