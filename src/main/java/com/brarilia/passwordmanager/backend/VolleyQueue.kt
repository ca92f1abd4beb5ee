package com.brarilia.passwordmanager.backend

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.brarilia.passwordmanager.PManagerApplication

/** The app's one Volley queue, made on first use. */
object VolleyQueue {

    @Volatile
    private var queue: RequestQueue? = null

    @JvmStatic
    fun get(context: Context?): RequestQueue =
        queue ?: synchronized(this) {
            queue ?: Volley.newRequestQueue((context ?: PManagerApplication.instance).applicationContext)
                .also { queue = it }
        }
}
