package com.brarilia.passwordmanager

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.VaultAccount
import app.di.AppComponentHolder
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.main.MainActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.net.BindException

/** Job 17: security status and breach checks, against the stand-in breach services. */
@RunWith(StartMain.Runner::class)
class SecurityJobTest {

    private val session get() = AppComponentHolder.getSessionComponent()

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * The breach services' host names are fixed in the code (HibpApiClient, UsernameBreachesClient):
     * the JVM's hosts file (stubs/data/hosts, surefire argLine) sends them to this machine, where
     * the stand-in server answers on the HTTPS port.
     */
    private fun breachServices(server: StubServer) {
        check(System.getProperty("jdk.net.hosts.file") != null) { "run with -Djdk.net.hosts.file=stubs/data/hosts" }
        try {
            server.addHttps(443)
        } catch (e: BindException) {
            // already listening (this server, from an earlier test of this class)
        }
    }

    private fun securityStatusScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<View>(R.id.navigation_logins).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun value(screen: MainActivity, item: Int) =
        screen.findViewById<View>(item).findViewById<TextView>(R.id.value).text.toString()

    /** A signed-in user's vault, unlocked, with the keys kept as the lock screen keeps them. */
    private fun unlocked(): TestVault.User {
        val user = TestVault.unlockedVault()
        profile.LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
        com.brarilia.passwordmanager.utils.LockUtils.storeKeys(org.robolectric.RuntimeEnvironment.getApplication(), user.masterPassword, app.crypto.keystore.CryptoHelper.fileKeyAlias())
        VaultHelper.updateRepositories()
        return user
    }

    @Test
    fun unpaidUserIsLedToTheSubscriptionScreen() {
        unlocked()
        val screen = securityStatusScreen()
        val banner = screen.findViewById<View>(R.id.getProBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        screen.findViewById<View>(R.id.getProCta).performClick()
        val started = generateSequence { shadowOf(screen).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue("started: $started", ProLandingActivity::class.java.name in started)
    }

    /** The breach checks match on the SHA-1 suffix of a range, by domain and by user name (404 = none). */
    @Test
    fun breachChecksAnswerFromTheBreachServices() {
        breachServices(TestVault.server())
        val hibp = com.brarilia.passwordmanager.hibp.HibpService()
        assertTrue(hibp.isPasswordBreached("password123"))
        assertTrue(!hibp.isPasswordBreached("Vivid-Quartz-Lantern-5821"))
        assertTrue(hibp.getBreachedDomains().any { it.domain == "breached-shop.example" })
        val checker = breach.UsernameBreachChecker()
        assertEquals(setOf("BreachedShop", "LeakyForum"), checker.checkUsername("alice@example.com").second!!.map { it.id }.toSet())
        assertEquals(0L to null, checker.checkUsername("nobody@example.com"))
    }
}
