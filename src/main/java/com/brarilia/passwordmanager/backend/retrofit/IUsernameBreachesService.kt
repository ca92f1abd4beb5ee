/*
 * Looks up breaches for a username; because encoded is false, Retrofit percent-encodes the name
 * before placing it in the path.
 */
package com.brarilia.passwordmanager.backend.retrofit

import app.breach.hibp.HibpBreach
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface IUsernameBreachesService {
    @GET("{username}")
    fun getBreachedUsername(@Path(value = "username", encoded = false) username: String?): Call<List<HibpBreach>>
}
