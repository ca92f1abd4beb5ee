/*
 * Supplies AWS Cognito with a developer-authenticated identity whose identity id and first token
 * come from the app's backend. The identity id never changes. Each refresh() asks PMRequestHandler
 * for a new sync store response and retries once on null. A successful response is saved to
 * SettingsStore and its token passed to update(); when both attempts return null, the constructor
 * token is used instead.
 */
package com.brarilia.passwordmanager.amazoncognito

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider
import com.amazonaws.regions.Regions
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.SyncStoreResponse
import settings.SettingsStore

class CognitoDeveloperIdentityProvider(
    developerProvider: String,
    accountId: String,
    identityPoolId: String,
    region: Regions,
    private val tokenReceivedFromTheBackend: String,
    private val identityIdReceivedFromTheBackend: String,
) : AWSAbstractCognitoDeveloperIdentityProvider(
        accountId,
        identityPoolId,
        region,
    ) {
    private val providerName: String = developerProvider

    /**
     * Fixed at construction; refresh() passes this same id to update() on every path.
     */
    override fun getIdentityId(): String = identityIdReceivedFromTheBackend

    override fun getProviderName(): String = providerName

    override fun refresh(): String {
        setToken(null)

        val syncStoreData =
            PMRequestHandler.fetchSyncStore(
                PManagerApplication.instance,
            )
        // if null, try once more
        if (syncStoreData != null) {
            return applyResponseToken(syncStoreData)
        } else {
            val syncStoreData =
                PMRequestHandler.fetchSyncStore(
                    PManagerApplication.instance,
                )
            if (syncStoreData != null) {
                return applyResponseToken(syncStoreData)
            }
        }

        // Reached only when both fetches returned null: the token given at construction is
        // reinstated.
        update(identityIdReceivedFromTheBackend, tokenReceivedFromTheBackend)
        return tokenReceivedFromTheBackend
    }

    /**
     * Saves the full response before passing its token to update(), so SettingsStore holds the
     * data the new token came from.
     */
    private fun applyResponseToken(syncStoreData: SyncStoreResponse): String {
        SettingsStore.setSyncStoreData(syncStoreData)
        val dataModel = syncStoreData.data
        update(identityIdReceivedFromTheBackend, dataModel.token)
        return dataModel.token
    }

    private val DEVELOPER_AUTH_PROVIDER_NAME = "DeveloperAuthProvider"
}
