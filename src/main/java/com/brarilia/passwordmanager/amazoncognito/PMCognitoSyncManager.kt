/*
 * Holds the Cognito sync state: a caching credentials provider, the sync manager built on it, and
 * a cached BlurData dataset handle. synchronizeCognitoData runs a full sync. It checks
 * connectivity, fetches and stores the backend sync settings, rebuilds the provider and manager
 * through initialize, opens BlurData and suspends on its sync. openDataset and getDataset return
 * null until initialize has built a manager. reset drops the credentials, the manager and the
 * cached dataset together. Only initialize, reset and openDataset are synchronized on the
 * instance.
 */
package com.brarilia.passwordmanager.amazoncognito

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCognitoIdentityProvider
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.internal.util.DatasetUtils
import com.amazonaws.regions.Regions
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import crash.CrashReporter
import prefs.ConnectivityUtil
import settings.SettingsStore

class PMCognitoSyncManager {
    private val tag = PMCognitoSyncManager::class.java.simpleName

    /**
     * Null means not initialized, and openDataset and getDataset return null while it is.
     */
    private var syncManager: CognitoSyncManager? = null
    var credentialsProvider : CognitoCachingCredentialsProvider? = null
        private set
    /**
     * Cleared whenever syncManager is cleared, so a handle never outlives the manager that opened
     * it.
     */
    private var blurDataset: Dataset? = null

    @Synchronized
    fun reset() {
        clearCredentials()
        syncManager = null
        blurDataset = null
    }

    private fun clearCredentials() {
        try {
            // Listeners are detached before the cached credentials are cleared.
            credentialsProvider?.apply {
                (identityProvider as? AWSCognitoIdentityProvider)
                    ?.clearListeners()
                clear()
            }
        } catch (e: SQLiteConstraintException) {
            // A constraint failure is reported instead of thrown, so the logins are still emptied
            // and the field nulled below.
            CrashReporter.getInstance().recordException(Exception("clearCognitoCachingCredentialsProvider", e))
        }
        credentialsProvider?.setLogins(HashMap())
        credentialsProvider = null
    }

    private fun createClientConfiguration(): ClientConfiguration =
        ClientConfiguration().apply {
            // Both limits are in milliseconds, so connecting and reading each allow 30 seconds.
            connectionTimeout = 30000
            socketTimeout = 30000
        }

    suspend fun synchronizeCognitoData(ctx: Context?): Result<Map<String, String>> {
        if (!ConnectivityUtil.isConnected(ctx)) {
            return Result.failure(IllegalStateException("Check Internet Connections"))
        }

        // ctx must be non-null past the connectivity check, because !! throws otherwise; a null
        // fetch result ends the call as a failure.
        val result = PMRequestHandler.fetchSyncStore(ctx!!)
            ?: return Result.failure(IllegalStateException("Can't get data from the server"))

        // Saved before initialize runs, so the settings persist even if opening or syncing the
        // dataset fails.
        SettingsStore.setSyncStoreData(result)

        val data = result.data

        // Dropped first so the cached BlurData handle from a previous manager is not reused.
        syncManager = null
        blurDataset = null
        initialize(
            data.accountId,
            data.identityPoolId,
            data.roleArn,
            Regions.fromName(data.region),
            data.providerName,
            data.token,
            data.identityId,
            data.userId
        )
        val manager = syncManager
            ?: return Result.failure(IllegalStateException("Cognito is not initialized"))
        val dataset = try {
            // Any exception from opening the dataset is returned as a failure rather than thrown.
            manager.openOrCreateDataset("BlurData")
        } catch (e: Exception) {
            return Result.failure(e)
        }

        return dataset.synchronizeAll()
    }

    @Synchronized
    fun initialize(
        accountId: String,
        identityPoolId: String,
        roleArn: String,
        region: Regions,
        providerName: String,
        token: String,
        identityId: String,
        userId: String
    ) {
        val name = Thread.currentThread().name

        val cognitoIdentityProvider = CognitoDeveloperIdentityProvider(
            providerName,
            accountId,
            identityPoolId,
            region,
            token,
            identityId
        )

        // The same roleArn is passed for both role parameters.
        val provider = CognitoCachingCredentialsProvider(
            PManagerApplication.instance,
            cognitoIdentityProvider,
            roleArn,
            roleArn
        )
        // Maps the provider name to the user id, then refresh obtains credentials before the sync
        // manager is built on this provider.
        provider.setLogins(mapOf(providerName to userId))
        provider.refresh()
        credentialsProvider = provider

        syncManager = CognitoSyncManager(
            PManagerApplication.instance,
            region,
            credentialsProvider,
            createClientConfiguration()
        )
    }

    /**
     * Null until initialize has set a credentials provider, or after reset.
     */
    fun getIdentityId(): String? {
        return credentialsProvider?.let {
            DatasetUtils.getIdentityId(it)
        }
    }

    @Synchronized
    fun openDataset(recordType: String): Dataset? {
        if (syncManager == null) return null
        // BlurData is opened once and then served from blurDataset; other names are opened on
        // every call.
        if (recordType == "BlurData") {
            blurDataset?.let { return it }
        }

        var dataset: Dataset? = null
        syncManager?.let {
            try {
                dataset = it.openOrCreateDataset(recordType)
                if (recordType == "BlurData") {
                    blurDataset = dataset
                }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is caught and reported, with null returned; other
                // exceptions propagate to the caller.
                CrashReporter.getInstance().recordException(e)
            }
        }

        return dataset
    }

    /**
     * Repeats openDataset's null and cache checks without taking the lock, then defers to
     * openDataset.
     */
    fun getDataset(datasetName: String): Dataset? {
        if (syncManager == null) {
            return null
        }

        if (datasetName == "BlurData") {
            blurDataset?.let { return it }
        }
        return openDataset(datasetName)
    }
}
