/*
 * Checks each distinct secondaryKey stored in the account data against a username breach checker
 * and returns the breaches found, each encrypted with the vault keys. It returns an empty list
 * when the vault is closed, a key is missing, or there are no credentials. Usernames pass one by
 * one through a flow that waits the delay the checker returns after each call. The collector
 * reports progress in whole-number increments adding up to about 30. A rate-limit or connectivity
 * error ends the loop, and the breaches gathered so far are still returned.
 */
package com.brarilia.passwordmanager.securityStatus.dataSource

import breach.UsernameBreachChecker
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.database.room.entities.EncryptedModelWrapper
import com.brarilia.passwordmanager.utils.error.NetworkConnectivityError
import com.brarilia.passwordmanager.securityStatus.usernameBreaches.UsernameRateLimitError
import app.di.AppComponentHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import app.breach2.EncryptedUsernameWebsitesBreachesModel
import kotlin.math.floor

class HibpUsernameDataSource {

    private val breachChecker = UsernameBreachChecker()

    suspend fun fetchData(
        scope: CoroutineScope,
        progressCallback: (Int) -> Unit
    ): List<EncryptedUsernameWebsitesBreachesModel> {
        val breachList = mutableListOf<EncryptedUsernameWebsitesBreachesModel>()
        if (VaultHelper.isVaultOpen().not()) {
            return breachList
        }

        // Both keys are needed to encrypt every result, so nothing is checked if either is
        // missing.
        val cipherKey = VaultHelper.getKey()
        val obfuscationKey = VaultHelper.getObfuscationKey()
        if (cipherKey == null || obfuscationKey == null) {
            return breachList
        }

        val credentials = AppComponentHolder.getSessionComponent().accountsDataRepo.getAllData()
        // A HashSet drops duplicate secondaryKey values, so each one is checked only once.
        val hibpUsernameCredentialList = hashSetOf<String>()

        if (credentials.isNullOrEmpty()) {
            return breachList
        }

        try {
            hibpUsernameCredentialList.addAll(credentials.map { it.secondaryKey })

            var currentProgress = 0.0

            // The set cannot be empty here, so there is no division by zero. Example: 4 usernames
            // give a step of 7.5, and the callback then receives 7, 8, 7, 8 as the 0.5 remainder
            // carries over.
            val progressStep = 30.0 / hibpUsernameCredentialList.size

            hibpUsernameCredentialList.asFlow().map { username ->
                if (!scope.isActive || (username.isEmpty())) {
                    return@map
                }

                // The checker returns a wait time and a possibly null list of breaches. Each
                // breach is encrypted with both keys and the username before it is stored.
                val (delayDuration, checkedUsernameList) = breachChecker.checkUsername(username)
                checkedUsernameList?.forEach { hibpBreach ->
                    val encryptedModel = EncryptedUsernameWebsitesBreachesModel(hibpBreach)

                    breachList.add(
                        EncryptedModelWrapper(encryptedModel)
                            .encryptModel(cipherKey, obfuscationKey, username)
                    )
                }
                // Waiting the returned duration before the next username spaces out the requests.
                delay(delayDuration)
            }.collect {
                // After cancellation, items still collected report no further progress.
                if (scope.isActive.not()) {
                    return@collect
                }

                //Actual update to the progress with decimals
                currentProgress += progressStep

                //Report only the whole part of the accumulated progress
                progressCallback(floor(currentProgress).toInt())

                //Keep the fractional remainder for the next update
                currentProgress -= floor(currentProgress)
            }

        } catch (usernameRateLimitError: UsernameRateLimitError) {
            //no-op
        } catch (networkConnectivityError: NetworkConnectivityError) {
            //no-op
        }

        return breachList
    }
}
