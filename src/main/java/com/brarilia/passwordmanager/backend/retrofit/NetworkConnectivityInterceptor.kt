/*
 * OkHttp interceptor that turns lost connectivity into an ordinary HTTP response. When AppUtils
 * reports no network, or the call fails with an unknown host, a failed connection or Volley's
 * NoConnectionError, it returns an empty 404 with a JSON content type. Callers therefore get an
 * unsuccessful Response instead of an exception, while any other exception still propagates.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.android.volley.NoConnectionError
import com.brarilia.passwordmanager.utils.AppUtils
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.net.ConnectException
import java.net.UnknownHostException

class NetworkConnectivityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Synthetic empty 404 returned instead of failing when there is no connection
        val notFoundResponse = lazy {
            // Built lazily, so a call that succeeds never creates it; it echoes the original
            // request.
            Response.Builder().code(404).message("")
                .request(chain.request())
                .protocol(Protocol.HTTP_1_0)
                .body("".toResponseBody("application/json".toMediaTypeOrNull()))
                .build()
        }

        return if (AppUtils.isNetworkAvailable()) {
            try {
                // Passes a rebuilt copy of the original request down the chain.
                chain.proceed(chain.request().newBuilder().build())
            } catch (e: Exception) {
                when (e) {
                    is UnknownHostException, is ConnectException, is NoConnectionError -> {
                        notFoundResponse.value
                    }
                    else -> {
                        throw e
                    }
                }
            }
        } else {
            notFoundResponse.value
        }
    }
}
