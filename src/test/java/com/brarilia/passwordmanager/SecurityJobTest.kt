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

/** Security status and breach checks, against the stand-in breach services. */
@RunWith(StartMain.Runner::class)
class SecurityJobTest {

    private val session get() = AppComponentHolder.getSessionComponent()

    /**
     * Polls cond for up to 60 s of wall time. Each round advances the paused main looper by 100 ms
     * so posted and delayed tasks run, then sleeps 20 ms to let background threads progress. cond
     * is checked before any idling, so a condition that already holds returns at once; a timeout
     * throws an AssertionError naming what.
     */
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
        // Without the hosts file, the fixed breach host names would not resolve to this machine,
        // so the test fails here with the run hint instead of timing out later.
        check(System.getProperty("jdk.net.hosts.file") != null) { "run with -Djdk.net.hosts.file=stubs/data/hosts" }
        try {
            server.addHttps(443)
        } catch (e: BindException) {
            // already listening (this server, from an earlier test of this class)
        }
    }

    /**
     * Builds MainActivity up to visible and taps the logins navigation item. It idles the main
     * looper once so the resulting screen is in place before callers look up its views.
     */
    private fun securityStatusScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<View>(R.id.navigation_logins).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Each status item has its own R.id.value TextView, so the lookup starts from the item's view
     * to reach the right one.
     */
    private fun value(screen: MainActivity, item: Int) =
        screen.findViewById<View>(item).findViewById<TextView>(R.id.value).text.toString()

    @Test
    fun paidUserSeesEachIssueAndAScore() {
        val user = unlockedWithFileKey()
        breachServices(user.server)
        // paid: set by the test alone, as the licence the server would have granted
        session.licensingRepo.licensesLiveData.postValue(listOf(Gson().fromJson(
            """{"attributes":{"type":"premium","expiration_date":"2099-12-31T23:59:59Z"}}""", License::class.java)))
        // Breach checks are switched on in the app's preferences before any login is saved or the
        // screen is opened.
        AppPreferences.setBreachChecksEnabled(RuntimeEnvironment.getApplication(), true)
        val weak = VaultAccount(domain = "weak.example", label = "Weak", username = "w@example.org", password = "abc")
        val reused1 = VaultAccount(domain = "one.example", label = "One", username = "r1@example.org", password = "Gl4ss-Harbor-Tulip-93")
        val reused2 = VaultAccount(domain = "two.example", label = "Two", username = "r2@example.org", password = "Gl4ss-Harbor-Tulip-93")
        val breachedPassword = VaultAccount(domain = "pw.example", label = "Pw", username = "p@example.org", password = "password123")
        val breachedSite = VaultAccount(domain = "breached-shop.example", label = "Shop", username = "s@example.org", password = "Amber-Violin-Crater-47")
        val strong = VaultAccount(domain = "safe.example", label = "Safe", username = "safe@example.org", password = "Vivid-Quartz-Lantern-5821")
        val all = listOf(weak, reused1, reused2, breachedPassword, breachedSite, strong)
        all.forEach { session.accountsDataRepo.save(it) }
        // Saving is asynchronous, so this waits until all six logins are stored.
        until("logins saved") { session.accountsDataRepo.getAllData()?.size == all.size }
        // as at the next unlock: the logins read back from the vault, with the dates it keeps
        VaultHelper.updateRepositories()
        // Waits until every login carries a non-empty creation date. The breached-site assertion
        // below prints these dates if it fails.
        until("logins read back") { session.accountsDataRepo.getAllData()?.all { it.creationDate.isNotEmpty() } == true }

        val screen = securityStatusScreen()
        val issues = AppComponentHolder.getLoginComponent().getAccountIssues()
        val level = screen.findViewById<TextView>(R.id.progressBarLevel)
        try {
            // Waits both for the percent text and for the breached set, since these arrive
            // separately. The rethrow reports status, text and set sizes, so a timeout shows which
            // part stalled.
            until("score") { level.text.endsWith("%") && issues.breachedAccounts.value != null }
        } catch (e: AssertionError) {
            throw AssertionError("status ${issues.status.value}, level '${level.text}', weak ${issues.weakAccounts.value?.size}, breached ${issues.breachedAccounts.value?.size}", e)
        }
        // the counting animation ends on the score, also when the screen was busy while it ran
        Thread.sleep(3000)
        idle()
        assertEquals("${issues.status.value!!.score}%", level.text.toString())

        // Maps an issue set to account keys, with a null set giving an empty one, so it can be
        // compared with each login's accountId.
        fun ids(set: Set<app.securitystatus.AccountSecurityStatus>?) = set.orEmpty().map { it.accountKey }.toSet()
        val weakOnes = ids(issues.weakAccounts.value)
        val breachedOnes = ids(issues.breachedAccounts.value)
        // Weak is checked by membership, since other logins may also count as weak; the reused set
        // must be exactly the two sharing a password.
        assertTrue("weak: $weakOnes", weak.accountId in weakOnes)
        assertEquals(setOf(reused1.accountId, reused2.accountId), ids(issues.reusedAccounts.value))
        val site = session.accountsDataRepo.getAccountById(breachedSite.accountId)!!
        assertTrue("breached: $breachedOnes; site created '${site.creationDate}' password set '${site.timestamps.password}'" +
            " website breaches fetched at ${prefs.PrefsUtils.getLong(RuntimeEnvironment.getApplication(), "last_time_hibp_website_breaches_were_fetched")}",
            breachedOnes.containsAll(setOf(breachedPassword.accountId, breachedSite.accountId)))
        // Each counter on screen must equal the size of the matching issue set, and the count to
        // improve must equal the number of entries in the accounts map.
        assertEquals("${weakOnes.size}", value(screen, R.id.passwordStrengthItem))
        assertEquals("2", value(screen, R.id.reusedPasswordItem))
        assertEquals("${breachedOnes.size}", value(screen, R.id.breachedAccountsItem))
        assertEquals("${issues.accounts.value!!.size}", screen.findViewById<TextView>(R.id.accountsToImproveValue).text.toString())
        // the strong unique password shows none
        assertTrue(issues.accounts.value.orEmpty().keys.none { it == strong.accountId })
        val score = issues.status.value!!.score
        // With five flagged logins and one clean one, the score must be neither 0 nor 100.
        assertTrue("score $score", score in 1..99)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.getProBanner).visibility)
    }

    @Test
    fun unpaidUserIsLedToTheSubscriptionScreen() {
        unlockedWithFileKey()
        val screen = securityStatusScreen()
        val banner = screen.findViewById<View>(R.id.getProBanner)
        // No licence is set in this test, so the Pro banner is shown.
        assertEquals(View.VISIBLE, banner.visibility)
        screen.findViewById<View>(R.id.getProCta).performClick()
        // Drains every started intent until none is left, so ProLandingActivity is found even if
        // the click started other activities first.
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
