package com.brarilia.passwordmanager

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import app.di.DaggerAppComponent
import app.ui.subscription.SubscriptionFragment
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.activities.SplashActivity
import com.brarilia.passwordmanager.activities.UpdateActivity
import com.brarilia.passwordmanager.authentication.activities.AuthActivity
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.retrofit.AbstractRetrofitClient
import com.brarilia.passwordmanager.backend.retrofit.CheckUpdatesApiService
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingViewModel
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.services.CheckUpdatesWorker
import com.brarilia.passwordmanager.services.LogoutWorker
import com.brarilia.passwordmanager.settings.LockOptions
import com.brarilia.passwordmanager.settings.SettingsActivity
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.utils.LockUtils
import settings.SettingsStore
import java.util.concurrent.TimeUnit
import com.brarilia.passwordmanager.utils.ClipboardHelper
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import javax.inject.Provider

/** Settings, subscription, logout and app update, through the app's screens and workers. */
@RunWith(StartMain.Runner::class)
class SettingsJobTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshWorkManager()

    /** Logout closes the vault, ends the Connect session at the server and returns to sign-in. */
    @Test
    fun logoutClearsTheSessionAndReturnsToSignIn() {
        val user = TestVault.unlockedVault()
        val connectToken = PMRequestHandler.getToken()
        PManagerApplication.instance.initializeWorkers() // as the app does once the vault is set up
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        while (shadowOf(screen).nextStartedActivity != null) Unit

        screen.logoutUser(LogoutUtils.LogoutType.USER_REQUESTED, null)
        val logout = awaitWork { WorkManager.getInstance(app).getWorkInfosByTag(LogoutWorker::class.java.name).get() }
        shadowOf(screen.mainLooper).idle()

        assertEquals(WorkInfo.State.SUCCEEDED, logout.state)

        assertFalse(VaultHelper.isVaultOpen())
        assertNull(user.server.connect.userOfToken(connectToken))
        assertNull(KeyStoreManager.getKey())
        assertEquals(AuthActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
    }

    /** The platform versions JSON requires a newer version: the start routes to UpdateActivity. */
    @Test
    fun platformVersionAboveTheAppsRoutesToUpdateActivity() {
        val server = TestVault.server()
        val served = server.appApi.platformVersions
        server.appApi.platformVersions = JsonParser.parseString("""{"android":{"recommended":"7001067","required":"7001067"}}""").asJsonObject
        // CheckUpdatesClient names a fixed host: its service is pointed at the stand-in for this
        // check alone (the app component and the server outlive the test: later tests' update checks
        // must not be told to update).
        val component = AppComponentHolder.getAppComponent() as DaggerAppComponent
        val fixedHost = component.checkUpdatesApiProvider
        component.checkUpdatesApiProvider = Provider {
            object : AbstractRetrofitClient() {}.getRetrofitClient(server.baseUrl()).create(CheckUpdatesApiService::class.java)
        }
        try {
            runWork(OneTimeWorkRequest.from(CheckUpdatesWorker::class.java))
        } finally {
            component.checkUpdatesApiProvider = fixedHost
            server.appApi.platformVersions = served
        }

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(UpdateActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
    }

    /** The subscription screen lists the store's products; a purchase attempt ends unpaid. */
    @Test
    fun subscriptionScreenListsProductsAndPurchaseEndsUnpaid() {
        val screen = Robolectric.buildActivity(ProLandingActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(screen).get(LicensingViewModel::class.java)
        idleUntil { viewModel.skuDetailsLiveData.value != null }
        val root = screen.window.decorView
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.monthlyLayout).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.yearlyLayout).visibility)
        assertEquals(setOf(LicensingHelper.SubscriptionType.YEARLY.skuId, LicensingHelper.SubscriptionType.MONTHLY.skuId),
            viewModel.skuDetailsLiveData.value!!.keys)

        root.findViewById<View>(R.id.getProBtn).performClick()
        shadowOf(screen.mainLooper).idleFor(Duration.ofSeconds(2))

        assertFalse(LicensingHelper.hasProBenefits(AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData.value))
        assertNotEquals(true, viewModel.benefits.value)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.container) is SubscriptionFragment)
    }

    /** The lock timeout chosen in settings: back within it the app stays open, after it it locks. */
    @Test
    fun lockTimeoutChosenInSettingsLocksTheAppAfterIt() {
        val user = TestVault.unlockedVault()
        LockUtils.storeKeys(app, user.masterPassword, null) // as the lock screen keeps them on unlock
        LockAppCompatActivity.setLockScreenShowing(false) // a lock screen of an earlier test class, never stopped
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val screen = controller.get()
        val spinner = screen.findViewById<AppCompatSpinner>(R.id.lockSpinner)
        val choices = (0 until spinner.adapter.count).map { laidOut(spinner.adapter.getDropDownView(it, null, spinner)) }
        choices.forEach(::assertShowsWords)   // each choice named in its row
        assertEquals(LockOptions.getOptions().map { it.toString() }, choices.map { it.findViewById<TextView>(R.id.list_item_lock_options).text.toString() })
        spinner.setSelection(LockOptions.LockOptionsEnum.MIN30.index)
        shadowOf(screen.mainLooper).idle()
        assertEquals(LockOptions.LockOptionsEnum.MIN30, LockOptions.manager.current())
        while (shadowOf(screen).nextStartedActivity != null) Unit

        // The app in the background for 6 minutes (the default timeout is 5): it stays open.
        controller.pause().stop()
        LockUtils.setLastActivity(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6))
        controller.restart().start().resume()
        assertNull(shadowOf(screen).nextStartedActivity)
        // For 31 minutes: the lock screen.
        controller.pause().stop()
        LockUtils.setLastActivity(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31))
        controller.restart().start().resume()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
    }

    /**
     * The settings screen shows each item and switch with its label, breach checks
     * off to an unpaid user; clipboard clearing switched on clears a copied password after its delay.
     */
    @Test
    fun settingsShowTheirLabelsAndClipboardClearingIsApplied() {
        shadowOf(app.getSystemService(AutofillManager::class.java)).setAutofillSupported(true)  // a device that offers autofill
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        laidOut(screen.findViewById<View>(android.R.id.content))
        listOf(R.id.itemAutofill, R.id.itemChangeMP, R.id.itemAbout, R.id.switchPreventScreenshots, R.id.switchClearClipboard,
            R.id.switchActivateBreachChecks).forEach { assertShowsWords(screen.findViewById(it)) }
        assertFalse(screen.findViewById<View>(R.id.switchActivateBreachChecks).isEnabled)
        val switch = screen.findViewById<SwitchCompat>(R.id.switchClearClipboard)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun clip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

        if (switch.isChecked) switch.performClick()
        switch.performClick()
        assertTrue(AppPreferences.isClearClipboardEnabled(app))
        ClipboardHelper.copyToClipboard(app, "s3cret-Pw", null)
        idleUntil { clip() == "" }   // cleared by its worker after the delay (WorkManager may stop and rerun the worker)
    }

    /** [view] measured at a phone's width and laid out, as its screen or list shows it. */
    private fun <T : View> laidOut(view: T) = view.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** [view] (a label, or a row of them) shows text, each with a height, none a string's name in words ("T account inactive"). */
    private fun assertShowsWords(view: View) {
        fun shown(v: View): List<TextView> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
            v is TextView && v.text.isNotBlank() -> listOf(v)
            else -> emptyList()
        }
        val name = view.resources.getResourceEntryName(view.id)
        assertTrue("$name shows no text", shown(view).isNotEmpty())
        val stub = Regex("\\d|(^|_)([a-z]|title|label|msg|post_fix)(_|$)")   // names that are no words: t_, lock_min30, FOREVER_POST_FIX
        val names = R.string::class.java.fields.map { it.name.lowercase() }.filter { stub.containsMatchIn(it) }.map { it.replace('_', ' ') }
        shown(view).forEach { assertTrue("$name shows \"${it.text}\"", it.height > 0 && names.none { n -> n.equals(it.text.toString(), true) }) }
    }
}
