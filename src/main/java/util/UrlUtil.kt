package util

import android.content.Context

object UrlUtil {

    /** [baseUrl] and [path] joined by exactly one slash. */
    @JvmStatic
    fun buildUrl(context: Context, baseUrl: String, path: String): String =
        baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
