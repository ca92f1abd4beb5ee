/*
 * Checks passwords and fetches breach lists through two Retrofit services that are built lazily. A
 * password check hashes the password and uppercases the hash, then requests the range for its
 * first five characters and scans the returned text for the remaining suffix.
 * checkPasswordBreached runs this asynchronously and reports through BreachCallback.
 * isPasswordBreached blocks the calling thread on execute().
 */
package com.brarilia.passwordmanager.hibp

import breach.BreachCallback
import com.brarilia.passwordmanager.backend.retrofit.HibpApiClient
import com.brarilia.passwordmanager.backend.retrofit.IHibpApiService
import app.breach.hibp.HibpBreach
import okhttp3.ResponseBody
import prefs.Sha1Hasher
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HibpService {

    /**
     * Each client is created on first use and then reused by every later call.
     */
    private val passApiService: IHibpApiService by lazy {
        HibpApiClient.createHibpPassClient()
    }

    private val domainApiService: IHibpApiService by lazy {
        HibpApiClient.createHibpDomainClient()
    }

    fun checkPasswordBreached(password: String, breachedCallback: BreachCallback) {
        // only the first 5 hash characters are sent, the rest is matched locally
        val hashed = Sha1Hasher.sha1(password).uppercase()
        val first5 = hashed.substring(0, 5)
        val last = hashed.substring(5)
        getPassApi().getPassByRange(first5).enqueue(PassRangeCallback(breachedCallback, password, this, last))
    }

    fun isPasswordBreached(password: String): Boolean {
        val hashed = Sha1Hasher.sha1(password).uppercase()
        val first5 = hashed.substring(0, 5)
        val last = hashed.substring(5)

        val response = kotlin.runCatching {
            getPassApi().getPassByRange(first5).execute()
        }.getOrNull()

        // A thrown exception, a non-success status or a missing suffix all give false.
        return response != null && (response.isSuccessful && containsHash(response, last))
    }

    fun getBreachedDomains(): List<HibpBreach> {
        // An exception, an error status or a null body each yield an empty list rather than an
        // error.
        val response = kotlin.runCatching { getDomainApi().getBreachedDomain().execute() }.getOrNull()
        return if (response == null) {
            ArrayList()
        } else if (response.isSuccessful) {
            response.body() ?: ArrayList()
        } else {
            ArrayList()
        }
    }

    private class PassRangeCallback(
        private val breachedCallback: BreachCallback,
        private val password: String,
        private val service: HibpService,
        private val suffix: String
    ) : Callback<ResponseBody> {

        /**
         * A network failure is reported the same way as a response without a match.
         */
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            breachedCallback.onPasswordNotBreached(password)
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful && service.containsHash(response, suffix)) {
                breachedCallback.onBreachDetected()
            } else {
                breachedCallback.onPasswordNotBreached(password)
            }
        }

    }

    fun getDomainApi(): IHibpApiService {
        return domainApiService
    }

    fun getPassApi(): IHibpApiService {
        return passApiService
    }

    private fun containsHash(response: Response<ResponseBody>, hash: String): Boolean {
        val body = response.body()
        // A null body gives null text and so false; use closes the reader after reading.
        val responseText = body?.byteStream()?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        // keep only the hash part before ':' on each line
        val passwords = responseText?.split("\\s".toRegex())?.map { it.split(":")[0].uppercase() }
        return passwords?.contains(hash) ?: false
    }

}
