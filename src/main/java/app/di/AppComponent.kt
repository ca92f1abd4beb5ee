/*
 * Declares the application-wide dependency graph: shared services, repositories and the session
 * graph. AppComponentHolder builds, stores and caches parts of this graph.
 */
package app.di

import app.breach4.BreachDataSource
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.amazoncognito.PMCognitoSyncManager
import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesApiService
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import com.brarilia.passwordmanager.data.dataRepos.UserEmailResolver
import com.google.gson.Gson

interface AppComponent {

    val gson: Gson
    val domainMappingRepo: DomainMappingRepo
    val dataRepo: UserEmailResolver
    val loginComponent: BreachDataSource
    val cognitoSyncManager: PMCognitoSyncManager
    val checkUpdatesService: CheckUpdatesApiService
    val sessionComponent: SessionComponent

    /**
     * AppComponentHolder.init obtains a generated builder, calls setApplication and then build().
     */
    interface Builder {
        fun setApplication(application: PManagerApplication): Builder
        fun build(): AppComponent
    }
}
