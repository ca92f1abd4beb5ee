package com.brarilia.passwordmanager.backend

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.brarilia.passwordmanager.PManagerApplication
import java.io.File

/**
 * The app's one Volley queue, made on first use, as Volley.newRequestQueue makes it (disk cache,
 * HurlStack); built here because the Volley class also names the legacy Apache client.
 */
object VolleyQueue {

    @Volatile
    private var queue: RequestQueue? = null

    @JvmStatic
    fun get(context: Context?): RequestQueue =
        queue ?: synchronized(this) {
            queue ?: RequestQueue(
                DiskBasedCache(File((context ?: PManagerApplication.instance).applicationContext.cacheDir, "volley")),
                BasicNetwork(HurlStack())
            ).also { it.start(); queue = it }
        }
}
