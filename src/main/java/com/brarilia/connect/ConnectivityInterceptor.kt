/*
 * Short-circuits OkHttp requests when the device reports no network, returning a synthetic
 * response instead of calling chain.proceed. The permission check and the ConnectivityManager
 * lookup happen once, at construction, and intercept consults them on every request. A missing
 * ACCESS_NETWORK_STATE permission disables the check, so requests always proceed.
 */
package com.brarilia.connect

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException

/**
 * Marks any request as failed when there is no connectivity.
 */
internal class ConnectivityInterceptor(appContext: Context) : Interceptor {

    companion object {
        /**
         * 600 lies outside the standard HTTP status range, so an offline result cannot be mistaken
         * for a real server reply.
         */
        private const val NO_NETWORK_STATUS_CODE = 600
    }

    private val connectivityManager = appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Evaluated once; a permission granted or revoked after construction is not noticed.
     */
    private val hasNetworkStatePermission =
            appContext.checkPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED

    /**
     * Built locally without any network I/O; the JSON body uses the error and error_description
     * keys that HttpErrorParser reads in its non-errors branch.
     */
    private fun offlineResponse(request: Request): Response {
        return Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .code(NO_NETWORK_STATUS_CODE)
                .message("Requires internet connection")
                .body("""{
    "error": "",
    "error_description": "This request needs internet connection to proceed. Check device's internet access!"
}""".toResponseBody("application/json".toMediaType()))
                .request(request)
                .build()
    }


    @SuppressLint("MissingPermission")
    private fun isNetworkConnected(): Boolean {
        // Connectivity cannot be queried without the permission, so the request is allowed
        // through.
        if (!hasNetworkStatePermission) {
            return true
        }

        val activeNetwork = connectivityManager.activeNetworkInfo
        // A null active network counts as offline.
        return activeNetwork?.isConnectedOrConnecting ?: false
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Returning rather than throwing gives callers an ordinary unsuccessful response with code
        // 600.
        if (!isNetworkConnected()) {
            return offlineResponse(request)
        }

        return chain.proceed(request)
    }
}
