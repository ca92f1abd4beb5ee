/*
 * Builds Retrofit service proxies for the license server and the pwned-passwords service. Each
 * call creates a fresh Retrofit instance and a fresh OkHttp client.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    companion object {
        private const val pwmServerApi = "https://license.pwm.example/api/"
        private const val haveibeenpwnedApi = "https://api.pwnedpasswords.com/"

        fun createHaveibeenpwnedClient(): HaveibeenpwnedApiService {
            return getRetrofitClient(haveibeenpwnedApi).create(HaveibeenpwnedApiService::class.java)
        }

        fun createPWMClient(): PWMApiService {
            return getRetrofitClient(pwmServerApi).create(PWMApiService::class.java)
        }

        private fun getRetrofitClient(url: String): Retrofit {

            // Lenient Gson accepts some JSON that strict parsing would reject.
            val gson = GsonBuilder().setLenient().create()
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(url)
                    .client(provideHttpLoggingInterceptor())
                    .build()
            return retrofit
        }

        private fun provideHttpLoggingInterceptor(): OkHttpClient {
            val logging = HttpLoggingInterceptor()
            // At Level.NONE the interceptor logs nothing; raising the level exposes request and
            // response traffic.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            return OkHttpClient.Builder().addInterceptor(logging).build()
        }
    }
}
