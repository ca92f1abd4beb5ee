/*
 * Wraps the shared VaultManager singleton for the app's password vault: creating, opening,
 * unlocking, closing, changing the password and bulk-saving items. Most outcomes come back as
 * Result values instead of being thrown. Before any open or create, account details from the
 * access token and email are written into both the app's vault object and IdscPreference. The two
 * vault keys are fetched from the client on first use and cached in this object until clearCache
 * or clearSession drops them. After a successful seamless open, updateRepositories registers a
 * single items listener and pushes decrypted vault data into the session's data repositories.
 */
package com.brarilia.passwordmanager.data.vault

import app.di.AppComponentHolder
import app.vault.VaultItemsListener
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.authentication.extractAguid
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.models.RecordType
import com.lanretro.idsc.IdscPreference
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.vault.NAInterface
import com.lanretro.vault.Result
import com.lanretro.vault.VaultManager
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.exception.VaultException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VaultHelper {

    /**
     * Set by registerVaultObserver and cleared by clearSession, so at most one listener is
     * registered with the manager per session.
     */
    private var vaultObserver: VaultItemsListener? = null
    /**
     * Cached by getKey and read together with the second key by getKeyPair and changePassword.
     */
    private var key: SecureBinary? = null
    private var obfuscationKey: SecureBinary? = null

    suspend fun bulkSave(items: List<IdscObject>): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            var result: Boolean? = null
            try {
                // With no VaultManager instance this stays null, and the refresh below still runs
                // and returns a null result.
                result = VaultManager.getInstance()?.addMultipleVaultItemsSync(items)
            } catch (ex: Exception) {
                return@withContext Result<Boolean>(exception = ex)
            }
            // The save has already finished here, but a failing refresh still returns its
            // exception instead of the save result.
            return@withContext try {
                VaultManager.getInstance()?.forceRefresh()
                Result(result = result)
            } catch (ex: Exception) {
                Result(exception = ex)
            }
        }
    }

    suspend fun changePassword(password: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            // A missing manager or a missing challenge key gives a false result, not an exception.
            val manager = VaultManager.getInstance() ?: return@withContext Result<Boolean>(result = false)
            val challengeBinary = getChallengeKey() ?: return@withContext Result<Boolean>(result = false)
            // Copy the bytes before the secure buffer is released
            val challengeKey = challengeBinary.access()?.copyOf()
            challengeBinary.release()
            return@withContext try {
                Result(
                    result = manager.idscManager.resetVaultPassword(
                        SecureString(password),
                        "",
                        SecureString(getKey()!!),
                        SecureString(getObfuscationKey()!!),
                        challengeKey
                    )
                )
            } catch (ex: Exception) {
                Result(exception = ex)
            }
        }
    }

    fun closeVault() {
        VaultManager.getInstance()?.closeVault()
    }

    suspend fun createVault(
        accessToken: String,
        email: String,
        password: String,
        secret: String = ""
    ): Result<NAInterface> {
        // Account details are written first and stay written even when a vault call below fails.
        configureNortonAccount(accessToken, email)

        // Unlike the rest of this flow, a missing manager throws instead of returning a Result.
        val manager = VaultManager.getInstance() ?: throw RuntimeException("Call init() first")

        val hasVaultResult = manager.hasVault()
        hasVaultResult.exception?.let {
            return Result(exception = it)
        }

        // Only an explicit true resets the existing vault. A null answer goes straight to create.
        if (hasVaultResult.result == true) {
            withContext(Dispatchers.IO) {
                manager.client?.resetVault()
            }
        }

        val createResult = manager.createVault(password, secret)

        createResult.exception?.let {
            return Result(exception = it)

        }

        // The new vault is opened with the same password, so callers get either the unlocked vault
        // object or the open failure.
        return openVault(manager, password)
    }

    fun getChallengeKey(): SecureBinary? {
        // Any exception from the client becomes null, which changePassword turns into a false
        // result.
        return try {
            VaultManager.getInstance()?.client?.challengeDerivedKey
        } catch (ex: Exception) {
            null
        }
    }

    fun getKey(): SecureBinary? {
        // A null key is not cached, so later calls retry the fetch until one succeeds. The cached
        // key stays until clearCache or clearSession.
        return key ?: fetchKey().also { key = it }
    }

    /** Drops the cached keys, so the next getKey and getObfuscationKey fetch them again. */
    fun clearCache() {
        key = null
        obfuscationKey = null
    }

    fun getKeyPair(): Pair<SecureBinary, SecureBinary> {

         // Both checks raise the same message, so callers can't tell a closed vault from a failed
         // key fetch.
         if (!isVaultOpen()) {
            throw IllegalStateException("Vault is closed")
        }

        // Both values are served from the cache after the first successful fetch, so repeat calls
        // don't go back to the client.
        val key = getKey()
        val obfuscationKey = getObfuscationKey()

        if (key == null || obfuscationKey == null) {
            throw IllegalStateException("Vault is closed")
        }

        return Pair(key, obfuscationKey)
    }

    fun getObfuscationKey(): SecureBinary? {
        // The second key is derived from getKey(), which may fetch and cache the first key as a
        // side effect. A null from the fetch isn't cached, so the next call tries again.
        return obfuscationKey ?: fetchObfuscationKey(getKey()).also { obfuscationKey = it }
    }

    fun fetchKey(): SecureBinary? {
        return try {
            VaultManager.getInstance()?.client?.key
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Unlike fetchKey, only VaultException is caught here, so other exceptions from the client
     * reach the caller.
     */
    fun fetchObfuscationKey(key: SecureBinary?): SecureBinary? {
        return try {
            VaultManager.getInstance()?.client?.getObfuscationKey(key)
        } catch (ex: VaultException) {
            null
        }
    }

    fun configureNortonAccount(accessToken: String, email: String) {
        // With no manager nothing is written, neither the vault object nor IdscPreference.
        if (VaultManager.getInstance() == null) {
            return
        }
        val vault = PManagerApplication.getVault()
        with(vault) {
            setNa(email)
            setNaGuid(extractAguid(accessToken))
            setAccessToken(accessToken)
        }
        // the vault library's account (IdscPreference), kept for the apps that ask AccountApiService
        IdscPreference.setNA(email)
        // The guid is read back from the vault object after setNaGuid, so this line has to stay
        // after the with block.
        IdscPreference.setNaGuid(vault.getNAGuid())
    }

    /**
     * A missing manager counts as a closed vault.
     */
    fun isVaultOpen() = VaultManager.getInstance()?.isVaultOpen ?: false

    /** Reloads the logins once after a batch saved without sync. */
    fun reloadLogins() {
        VaultManager.getInstance()?.vaultsLoader?.load(VaultsLoader.VaultDataType.LOGINS)
    }

    fun clearSession() {
        // The listener is unregistered before the field is cleared, so the next updateRepositories
        // registers a fresh one. The keys are dropped before the vault closes, and the app's vault
        // object is cleared last.
        vaultObserver?.let {
            VaultManager.getInstance()?.unRegisterVaultObserver(it)
        }
        vaultObserver = null
        key = null
        obfuscationKey = null
        closeVault()
        PManagerApplication.getVault().clear()
    }

    suspend fun openAndUnlockVault(accessToken: String, email: String, password: String): Result<NAInterface> {
        configureNortonAccount(accessToken, email)

        // An already open vault is returned without checking the password.
        if (isVaultOpen()) {
            return Result(result = PManagerApplication.getVault())
        }

        val manager = VaultManager.getInstance() ?: throw RuntimeException("Call init() first")

        val hasVaultResult = manager.hasVault()
        hasVaultResult.exception?.let {
            return Result(exception = it)
        }

        // Only an explicit false creates a vault, and a null answer is opened as an existing one.
        // On the create path createVault writes the account details a second time.
        return if (hasVaultResult.result != false) {
            openVault(manager, password)
        } else {
            createVault(accessToken, email, password)
        }
    }

    private suspend fun openVault(manager: VaultManager, password: String): Result<NAInterface> {
        val openResult = manager.openVaultUsingPassword(password)
        openResult.exception?.let {
            return Result(exception = it)
        }

        // A false or null open result becomes an IllegalStateException.
        return if (openResult.result == true) {
            Result(result = PManagerApplication.getVault())
        } else {
            Result(exception = java.lang.IllegalStateException("Vault hasn't been opened"))
        }
    }

    suspend fun openVaultSeamlessly(): Boolean {
        return withContext(Dispatchers.IO) {
            if (isVaultOpen()) {
                return@withContext true
            }

            // With no stored email there is no account to open the vault for, so the call returns
            // false without an error.
            val naEmail =
                AppComponentHolder.getAppComponent().dataRepo.currentEmail()
                    ?: return@withContext false

            // PMRequestHandler.oeToken is passed as the access token for the account setup.
            configureNortonAccount(PMRequestHandler.oeToken, naEmail)

            val manager = VaultManager.getInstance() ?: return@withContext false

            val openResult = manager.openVaultSeamlessly()

            val success = openResult.unwrapResult() ?: false
            if (!success) {
                return@withContext false
            }

            // Only a successful open refreshes all repositories, which also registers the items
            // listener.
            updateRepositories()
            return@withContext true
        }

    }

    /**
     * Synchronized so that two concurrent updateRepositories calls can't both pass the null check
     * and register two listeners.
     */
    @Synchronized
    private fun registerVaultObserver() {
        if (vaultObserver != null) return

        VaultItemsListener().let {
            vaultObserver = it
            VaultManager.getInstance()?.registerVaultObserver(it)
        }
    }

    // Reloads the repositories affected by the given record type; null reloads all of them
    fun updateRepositories(recordType: RecordType? = null) {
        // Checked first, so the listener is registered only while the vault is open.
        if (!isVaultOpen()) return

        registerVaultObserver()

        val vaultData = VaultManager.getInstance()?.decryptVaultData()

        // A null decrypt result leaves every repository unchanged.
        vaultData?.let {
            // For example, RecordType.NOTE updates only the notes, files and tags repositories.
            // Files and tags are refreshed for account, note and card changes, and an
            // authenticator change also refreshes accounts.
            when (recordType) {
                null -> {
                    AppComponentHolder.getSessionComponent().apply {
                        accountsDataRepo.updateFromVault(vaultData)
                        accountHistoryDataRepo.updateFromVault(vaultData)
                        notesDataRepo.updateFromVault(vaultData)
                        walletDataRepo.updateFromVault(vaultData)
                        authenticatorsDataRepo.updateFromVault(vaultData)
                        filesDataRepo.updateFromVault(vaultData)
                        passwordBreachesDataRepo.updateFromVault(vaultData)
                        tagsDataRepo.updateFromVault(vaultData)
                        unknownBreachDataRepo.updateFromVault(vaultData)
                    }
                }
                RecordType.ACCOUNT -> {
                    AppComponentHolder.getSessionComponent().apply {
                        accountsDataRepo.updateFromVault(vaultData)
                        accountHistoryDataRepo.updateFromVault(vaultData)
                        filesDataRepo.updateFromVault(vaultData)
                        tagsDataRepo.updateFromVault(vaultData)
                    }
                }
                RecordType.NOTE -> {
                    AppComponentHolder.getSessionComponent().apply {
                        notesDataRepo.updateFromVault(vaultData)
                        filesDataRepo.updateFromVault(vaultData)
                        tagsDataRepo.updateFromVault(vaultData)
                    }
                }
                RecordType.CARD -> {
                    AppComponentHolder.getSessionComponent().apply {
                        walletDataRepo.updateFromVault(vaultData)
                        filesDataRepo.updateFromVault(vaultData)
                        tagsDataRepo.updateFromVault(vaultData)
                    }
                }
                RecordType.AUTHENTICATOR -> {
                    AppComponentHolder.getSessionComponent().apply {
                        accountsDataRepo.updateFromVault(vaultData)
                        authenticatorsDataRepo.updateFromVault(vaultData)
                    }
                }
                else -> {
                    // other record types need no repository update
                }
            }
        }
    }
}
