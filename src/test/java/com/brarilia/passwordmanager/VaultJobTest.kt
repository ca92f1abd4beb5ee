package com.brarilia.passwordmanager

import app.account.VaultAccount
import com.brarilia.passwordmanager.authentication.AuthEvent
import com.brarilia.passwordmanager.authentication.Authenticator
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountConversion
import com.lanretro.helper.VaultDataListener
import com.lanretro.helper.VaultsLoader
import com.lanretro.helper.VaultsLoader.VaultDataType
import com.lanretro.idsc.IdscPreference
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.vault.VaultManager
import com.lanretro.vault.VaultSyncError
import com.lanretro.vault.VaultSyncWatcher
import com.lanretro.vault.data.Vault
import com.lanretro.vault.data.Login
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.coroutines.resume

/** The vault jobs (create / unlock, sync) against the stand-in vault servers. */
@RunWith(StartMain.Runner::class)
class VaultJobTest {

    /** Create under a master password, add a login, close, wrong password refused, reopen, read back. */
    @Test
    fun loginKeptAcrossCloseAndReopenWithMasterPassword() {
        val user = TestVault.unlockedVault()
        saveLogin("alice", "s3cret-Pw")

        VaultHelper.closeVault()
        assertFalse(VaultHelper.isVaultOpen())
        val token = PMRequestHandler.getToken()
        val wrong = TestVault.await { VaultHelper.openAndUnlockVault(token, user.email, "not-the-password") }
        assertNotNull(wrong.exception)
        assertFalse(VaultHelper.isVaultOpen())

        val opened = TestVault.await { VaultHelper.openAndUnlockVault(token, user.email, user.masterPassword) }
        assertNull(opened.exception)
        val read = VaultManager.getInstance().decryptVaultData().logins.single()
        assertEquals("alice", read.userName)
        assertEquals("s3cret-Pw", read.password)
        assertEquals("example.org", read.domain)
    }

    /** A login written by one client is read by a second, fresh client of the same user; a deleted one is not. */
    @Test
    fun loginWrittenByOneClientIsReadByAFreshClient() {
        val user = TestVault.unlockedVault()
        saveLogin("bob", "from-first-client")
        saveLogin("carol", "deleted-later")
        val carol = VaultManager.getInstance().decryptVaultData().logins.single { it.userName == "carol" }
        awaitUpSync { VaultManager.getInstance().deleteLogin(carol.guid) }

        freshInstall()
        val auth = Authenticator()
        TestVault.await { suspendCancellableCoroutine<AuthEvent> { c -> auth.performEmailLogin(user.email, user.connectPassword, null, null, null, null, null) { c.resume(it) } } }
        val token = PMRequestHandler.getToken()
        val opened = TestVault.await { VaultHelper.openAndUnlockVault(token, user.email, user.masterPassword) }
        assertNull(opened.exception)
        val read = VaultManager.getInstance().decryptVaultData().logins.single()
        assertEquals("bob", read.userName)
        assertEquals("from-first-client", read.password)
    }

    /** The native PBKDF2 (libvault) the vault keys come from gives the RFC 6070 / RFC 7914 vectors under both digests. */
    @Test
    fun nativePbkdf2GivesTheStandardVectors() {
        IdscPreference.setNAVaultMD(Vault.CONSTANT_SHA1)
        assertEquals("4b007901b765489abead49d926f721d065a429c1", hex(Vault.PBKDF2(SecureString("password".toByteArray()), 20, "salt".toByteArray(), 4096)))
        IdscPreference.setNAVaultMD(Vault.CONSTANT_SHA256)
        assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a", hex(Vault.PBKDF2(SecureString("password".toByteArray()), 32, "salt".toByteArray(), 4096)))
    }

    /** Loads asked for at the same moment on several threads each run; none meets the work thread half set up. */
    @Test
    fun loadsAskedForTogetherAllRun() {
        val loader = VaultsLoader.newInstance()
        val types = listOf(VaultDataType.LOGINS, VaultDataType.NOTES, VaultDataType.ADDRESSES, VaultDataType.WALLET_CREDIT_CARD,
            VaultDataType.FAVORITES, VaultDataType.ASSOCIATED_URL, VaultDataType.AUTHENTICATOR, VaultDataType.FILE,
            VaultDataType.DELETED_UNKNOWN_BREACH, VaultDataType.PASSWORD_BREACHES, VaultDataType.LOGIN_HISTORY, VaultDataType.TAGS)
        val loaded = mutableSetOf<VaultDataType>()
        loader.addListener(VaultDataListener { _, type -> loaded += type })
        val go = CountDownLatch(1)
        val failures = ConcurrentLinkedQueue<Throwable>()
        val callers = types.map { type -> thread { go.await(); runCatching { loader.load(type) }.onFailure { failures += it } } }
        go.countDown()
        callers.forEach { it.join() }
        assertEquals(emptyList<Throwable>(), failures.toList())
        until("every load run") { loaded == types.toSet() }
        loader.workThread.quitSafely()
    }

    private fun hex(b: SecureBinary) = b.access().joinToString("") { "%02x".format(it) }

    /** Adds a login as the app does (AccountConversion -> VaultHelper.bulkSave, which waits for the up-sync). */
    private fun saveLogin(userName: String, password: String) {
        val account = VaultAccount(domain = "example.org", label = "Example", username = userName, password = password)
        val (key, obfuscationKey) = VaultHelper.getKeyPair()
        val login = AccountConversion.convertTo(account, "", key, obfuscationKey)!!.filterIsInstance<Login>()
        val saved = TestVault.await { VaultHelper.bulkSave(login) }
        assertNull(saved.exception)
        assertEquals(true, saved.result)
    }

    /** Runs a vault change and waits for the sync thread to report it written to the datastore. */
    private fun awaitUpSync(change: () -> Boolean) {
        val done = CompletableDeferred<Unit>()
        val listener = object : VaultSyncWatcher.Listener {
            override fun onSyncEvent(event: VaultSyncWatcher.VaultStatusEnum, error: VaultSyncError?) {
                if (event == VaultSyncWatcher.VaultStatusEnum.COMPLETED_UP_SYNC) done.complete(Unit)
                if (event == VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC) done.completeExceptionally(error ?: IllegalStateException("up-sync failed"))
            }
        }
        VaultSyncWatcher.addSyncListener(listener)
        try {
            assertTrue(change())
            TestVault.await { done.await() }
        } finally {
            VaultSyncWatcher.removeSyncListener(listener)
        }
    }

    /**
     * The app installed anew on another device: the first client's vault is closed, no local files
     * or settings are left, and the vault library starts as on a new process.
     */
    private fun freshInstall() {
        VaultHelper.clearSession()
        shadowOf(Looper.getMainLooper()).idle() // account saves the library posts to the main thread
        val app = RuntimeEnvironment.getApplication()
        File(app.applicationInfo.dataDir, "shared_prefs").list()?.forEach {
            app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        TestVault.restartVaultLibrary(always = true)
        TestVault.server()
    }
}
