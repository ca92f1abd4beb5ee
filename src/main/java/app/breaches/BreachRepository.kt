package app.breaches

import app.breach3.BreachResponse
import app.breach3.DomainBreaches
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.backend.retrofit.AbstractRetrofitClient
import retrofit2.Call
import retrofit2.http.GET

/**
 * Breached websites known to the app's API (breaches by domain).
 */
class BreachRepository : AbstractRetrofitClient() {

    private interface BreachesService {
        @GET("breaches")
        fun getBreaches(): Call<BreachResponse>
    }

    /**
     * Blocking. An unsuccessful response gives an empty list.
     */
    fun fetchBreaches(): List<DomainBreaches> {
        val response = getRetrofitClient(BackendEnvironment.apiV2Url)
            .create(BreachesService::class.java).getBreaches().execute()
        return if (response.isSuccessful) response.body()?.domains ?: emptyList() else emptyList()
    }
}
