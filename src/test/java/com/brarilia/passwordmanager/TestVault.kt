// How to use (tests run with @RunWith(StartMain.Runner::class), so PManagerApplication is created):
//   val user = TestVault.unlockedVault()   // stand-in server up, user signed up + in, vault created & open
//   user.email / user.masterPassword / user.server (StubServer: user.server.vault.stores, .connect ...)
//   TestVault.signedInUser() alone gives a signed-in user without a vault; TestVault.server() the server.
//   TestVault.await { suspendCall() } runs app code off the main thread while idling the main looper.
//   Reading back: VaultManager.getInstance().decryptVaultData().logins (vault.cache.DecryptedObjects).
//   Below the object: unlocked() (profile and keys kept too), idle()/until { }, started()/next() (activity starts).
package com.brarilia.passwordmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import app.crypto.keystore.CryptoHelper
import app.di.AppComponentHolder
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.authentication.AuthEvent
import com.brarilia.passwordmanager.authentication.Authenticator
import com.brarilia.passwordmanager.authentication.registerWithConnect
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.retrofit.HibpApiClient
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.lanretro.helper.IDSCManager
import com.lanretro.idsc.IdscClientFactory
import com.lanretro.vault.VaultClientFactory
import com.lanretro.vault.VaultManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import profile.LocalUserProfile
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume

/**
 * Test helper (not a test): the stand-in servers in-process, a user signed up and signed in
 * through the app's Authenticator / ConnectClient, and a vault created and opened through
 * VaultHelper, as the app does after sign-in (PMRequestHandler.register -> VaultHelper.createVault).
 */
object TestVault {

    /** The vault library's settings (assets/app_default.properties) name this port. */
    const val VAULT_PORT = 18080
    private const val HELD = "testvault.stubserver"
    private var httpsBase: String? = null

    class User(val email: String, val connectPassword: String, val masterPassword: String, val server: StubServer)

    /**
     * The stand-in server: HTTP on [VAULT_PORT] (vault routes) and HTTPS on a free port (Connect and
     * the app's API, TLS only). One per JVM: a server started in another Robolectric sandbox is
     * stopped to free the port. Each call also points the app at it.
     */
    @JvmStatic
    fun server(): StubServer {
        val held = System.getProperties()[HELD]
        val server = if (held is StubServer && httpsBase != null) held else {
            if (held != null) held.javaClass.getMethod("stop").invoke(held)
            val s = startOnVaultPort()
            httpsBase = "https://127.0.0.1:" + s.addHttps(0) + "/"
            System.getProperties()[HELD] = s
            s
        }
        // Trust the stand-in's self-signed certificate: OkHttp reads the trust store when a
        // client is built (ConnectClient.init), HttpsURLConnection (Volley) its default factory.
        System.setProperty("javax.net.ssl.trustStore", File("stubs/data", StubServer.KEYSTORE).absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(StubServer.KEYSTORE_PASSWORD))
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext(false).socketFactory)
        // PManagerApplication.onCreate chose "prod": point the app at the stand-in, then let it
        // set up its Connect client again as onCreate does.
        val base = httpsBase!!
        BackendEnvironment.setUrls(base + "android/v2/", base, base + "v2/", emptyArray())
        registerWithConnect(RuntimeEnvironment.getApplication())
        // HibpApiClient keeps its Retrofit clients in statics, each with the proxy selector of when
        // it was built (maybe an earlier test's closed host tunnel): dropped, as a new process starts without them.
        for (name in listOf("hibpDomainClient", "hibpPassClient", "pwmClient"))
            HibpApiClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        return server
    }

    /** The port may be held for a while by another test JVM on this machine: wait for it (3 min at most). */
    private fun startOnVaultPort(): StubServer {
        val end = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                return StubServer.start(VAULT_PORT)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** A new account signed up and signed in through the app's Authenticator (e-mail and password). */
    @JvmStatic
    fun signedInUser(): User {
        restartVaultLibrary()
        val server = server()
        val email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"
        val password = "Connect-Pass-1"
        val auth = Authenticator()
        val signUp = await { suspendCancellableCoroutine<AuthEvent> { c -> auth.performEmailRegister("Test", "User", "US", email, password) { c.resume(it) } } }
        check(server.connect.account(email) != null) { "sign-up failed: $signUp" }
        val signIn = await { suspendCancellableCoroutine<AuthEvent> { c -> auth.performEmailLogin(email, password, null, null, null, null, null) { c.resume(it) } } }
        check(server.connect.userOfToken(PMRequestHandler.getToken())?.email() == email) { "sign-in failed: $signIn" }
        return User(email, password, "Master-Pass-42!", server)
    }

    /** A signed-in user whose vault is created under [User.masterPassword] and open. */
    @JvmStatic
    fun unlockedVault(): User {
        val user = signedInUser()
        val created = await { VaultHelper.createVault(PMRequestHandler.getToken(), user.email, user.masterPassword) }
        created.exception?.let { throw AssertionError("createVault failed", it) }
        check(VaultHelper.isVaultOpen()) { "vault not open after createVault" }
        return user
    }

    /**
     * Starts the vault library as on a new app process: its process-wide singletons (vault client,
     * IDSC client, IDSCManager) are dropped and VaultManager.init runs as PManagerApplication.onCreate
     * does. Robolectric keeps static fields from an earlier test of the same sandbox, whose clients
     * hold that test's Application: this runs unless the client is this test's (or [always]).
     */
    @JvmStatic
    fun restartVaultLibrary(always: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        val old = VaultClientFactory.vaultClient
        if (!always && old?.context === app) return
        old?.let { runCatching { it.closeVault() } }
        VaultClientFactory.vaultClient = null
        IdscClientFactory.instance = null
        IDSCManager.instance = null
        // statics a new process starts without: the account of the companion, VaultHelper's cached keys
        PManagerApplication.getVault().clear()
        VaultHelper.clearCache()
        VaultManager.init(app, PManagerApplication.getVault(), null)
    }

    /** Runs block on a background thread, idling the main looper until it ends (at most timeoutMs). */
    @JvmStatic
    fun <T> await(timeoutMs: Long = 60_000, block: suspend CoroutineScope.() -> T): T {
        @Suppress("OPT_IN_USAGE")
        val job = GlobalScope.async(Dispatchers.IO, block = block)
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (!job.isCompleted) {
            main.idle()
            if (System.currentTimeMillis() > end) {
                job.cancel()
                throw AssertionError("timed out after $timeoutMs ms")
            }
            Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }
}

/**
 * A signed-in user's vault, unlocked: the profile kept as the sign-in screen keeps it, the keys
 * as the lock screen keeps them (the file key under [fileKeyAlias], if any).
 */
internal fun unlocked(fileKeyAlias: String? = null): TestVault.User {
    val user = TestVault.unlockedVault()
    LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
    LockUtils.storeKeys(RuntimeEnvironment.getApplication(), user.masterPassword, fileKeyAlias)
    return user
}

/** [unlocked] with a file key kept too, and the repositories loaded. */
internal fun unlockedWithFileKey(): TestVault.User = unlocked(CryptoHelper.fileKeyAlias()).also { VaultHelper.updateRepositories() }

/** A login for example.org linked to its authenticator, once the repositories find the link. */
internal fun linkedLogin(): VaultAccount {
    val session = AppComponentHolder.getSessionComponent()
    val authenticator = Authenticator2("Example", "alice", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
    session.authenticatorsDataRepo.save(authenticator)
    val login = VaultAccount(domain = "example.org", label = "Example", username = "alice", password = "Gl4ss-Harbor-93")
    login.authenticatorId = authenticator.id
    session.accountsDataRepo.save(login)
    until("linked") { session.authenticatorsDataRepo.getAuthenticatorForAccount(login.accountId) != null }
    return login
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

internal fun until(what: String, seconds: Int = 30, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond()) {
        idle()
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The latest start of [type] (the record of starts is shared by every activity). */
internal fun started(type: Class<*>): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    while (true) {
        val intent = app.nextStartedActivity ?: break
        if (intent.component?.className == type.name) found = intent
    }
    return found ?: throw AssertionError("${type.simpleName} not started")
}

internal fun <T : Activity> next(type: Class<T>): T = Robolectric.buildActivity(type, started(type)).setup().get()
