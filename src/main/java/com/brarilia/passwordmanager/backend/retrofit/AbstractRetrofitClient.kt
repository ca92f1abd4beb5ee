/*
 * Builds Retrofit instances that map JSON with Gson over an OkHttp client set up here, with
 * 30-second connect and read timeouts, the TLSSocketFactory with its trust manager, and a
 * connectivity interceptor. Every client object in the package extends this class and passes its
 * own base URL. Each call builds a new OkHttpClient, so any reuse is left to the subclasses.
 */
package com.brarilia.passwordmanager.backend.retrofit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

abstract class AbstractRetrofitClient {
    open fun getRetrofitClient(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(provideHttpLoggingInterceptor())
            .build()
    }

    open fun provideHttpLoggingInterceptor(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        val httpClient = OkHttpClient.Builder()
        httpClient.connectTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(30, TimeUnit.SECONDS)
        httpClient.addInterceptor(interceptor)
        // Added second, so it runs inside the logging interceptor.
        httpClient.addInterceptor(NetworkConnectivityInterceptor())

        val sslFactory = TLSSocketFactory()
        httpClient.sslSocketFactory(sslFactory, sslFactory.getTrustManager())

        return httpClient.build()
    }
}
