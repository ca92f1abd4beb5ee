package com.brarilia.passwordmanager

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.Settings
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsTracker
import analytics.EventData
import app.account.VaultAccount
import app.di.AppComponentHolder
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.accessibilityservice.PwmAccessibilityService
import com.brarilia.passwordmanager.accessibilityservice.dialog.BaseFillDialog
import com.brarilia.passwordmanager.accessibilityservice.dialog.AccountsDialog
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import autofill.AutofillMonitor
import com.brarilia.passwordmanager.autofill.AssistStructureParser
import com.brarilia.passwordmanager.autofill.forms.LoginForm
import com.brarilia.passwordmanager.autofill.PwmAutofillService
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.ExtensionUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.util.ReflectionHelpers
import profile.LocalUserProfile
import stubs.server.HostTunnel
import java.lang.reflect.Proxy
import java.net.URI
import java.time.Duration

/** Filling other apps: the Android autofill service and the accessibility overlay. */
@RunWith(StartMain.Runner::class)
class AutofillJobTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.shop"
    private var tunnel: HostTunnel? = null

    @After
    fun closeTunnel() {
        tunnel?.close()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * A signed-in user whose vault was set up on the set-up screen (LockScreenActivity "setup_mp"),
     * holding a login for example.com; the app then locked.
     */
    private fun vaultWithLogin(): TestVault.User {
        val user = TestVault.signedInUser()
        // hosts the code names (the app's API, the domain-mapping service) are carried to the stand-in server
        tunnel = HostTunnel.install(user.server.port(), URI(BackendEnvironment.apiV2Url).port)
        // a device has an ANDROID_ID (sent with the app's API calls); Robolectric starts without one
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7c0a1d2b3f4e60")
        // what the sign-in screen keeps once Connect answers (SsoAuthViewModel.onUserAuthenticated)
        AppPreferences.setUserLoggedInAtOe(app, true)
        LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
        val setup = Robolectric.buildActivity(LockScreenActivity::class.java,
            Intent(app, LockScreenActivity::class.java).putExtra("setup_mp", "setup_mp")).setup().get()
        unlock(setup, user) // chosen
        shadowOf(Looper.getMainLooper()).idle()
        unlock(setup, user) // confirmed: registered (PMRequestHandler.register) and the vault created
        until("the vault set up") { setup.isFinishing }
        AppComponentHolder.getSessionComponent().accountsDataRepo.save(
            VaultAccount(domain = "example.com", label = "Example Mail", username = "ann", email = "ann@example.com", password = "Ann-Pass-1"), false)
        LockUtils.lockIfNeeded(app, false, true)
        while (shadowOf(app).nextStartedActivity != null) Unit
        // the package of the app asking: installed, with a signing certificate
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("30820122300d06092a864886f70d01010105000382010f00"))
        })
        return user
    }

    /** Types the master password on the lock (or set-up) screen and presses its button. */
    private fun unlock(screen: LockScreenActivity, user: TestVault.User) {
        screen.findViewById<TextView>(R.id.password_input).text = user.masterPassword
        screen.findViewById<View>(R.id.continue_button).performClick()
    }

    /** The AssistStructure the platform builds for autofill from a login screen of [app]. */
    private fun loginScreen(app: String, nameHint: String = "Username", nameType: Int = InputType.TYPE_CLASS_TEXT, password: String = ""): AssistStructure {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(activity).apply { hint = nameHint; inputType = nameType })
            addView(EditText(activity).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(password) })
            addView(Button(activity).apply { text = "Sign in" })
        })
        shadowOf(Looper.getMainLooper()).idle()
        return AssistStructure(activity, true, 0).also {
            ReflectionHelpers.setField(it, "mActivityComponent", ComponentName(app, "$app.LoginActivity"))
        }
    }

    /** What PwmAutofillService answers to a fill request for [structure]. */
    private fun fillRequest(structure: AssistStructure): FillResponse? {
        var answer: Any? = Unit
        val binder = Proxy.newProxyInstance(IFillCallback::class.java.classLoader, arrayOf(IFillCallback::class.java)) { _, m, args ->
            when (m.name) {
                "onSuccess" -> answer = args[0]
                "onFailure" -> answer = AssertionError("fill failed: " + args[1])
                "hashCode" -> return@newProxyInstance 0
                "equals" -> return@newProxyInstance false
            }
            null
        } as IFillCallback
        val service = Robolectric.setupService(PwmAutofillService::class.java)
        val focused = structure.getWindowNodeAt(0).rootViewNode.autofillId!!
        service.onFillRequest(FillRequest(1, arrayListOf(FillContext(1, structure, focused)), emptyList(), Bundle(), 0, null, null),
            CancellationSignal(), FillCallback(binder, 1))
        until("the fill answer") { answer != Unit }
        return answer as FillResponse?
    }

    /** A login of the app's site is offered behind the lock screen; after unlock it fills name and password. */
    @Test
    fun autofillOffersTheSiteLoginAfterUnlock() {
        val user = vaultWithLogin()
        val structure = loginScreen(pkg)
        val offered = fillRequest(structure)!!.datasets.single()
        val lock = shadowOf((offered.authentication as RoboIntentSender).pendingIntent).savedIntent
        assertEquals(LockScreenActivity::class.java.name, lock.component!!.className)

        // the framework starts the lock screen with the screen's structure
        val screen = Robolectric.buildActivity(LockScreenActivity::class.java,
            Intent(lock).putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure)).setup().get()
        unlock(screen, user)
        until("the lock screen answers") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val filled = shadowOf(screen).resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        assertEquals(setOf("ann", "Ann-Pass-1"), filled.fieldValues.map { it.textValue.toString() }.toSet())
    }

    /** A form of an app without a login in the vault offers none (only the manual pick, with empty values). */
    @Test
    fun autofillOffersNothingWithoutMatch() {
        vaultWithLogin()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.other.shop"; applicationInfo = ApplicationInfo().apply { packageName = "org.other.shop" }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0a0b0c0d"))
        })
        val response = fillRequest(loginScreen("org.other.shop"))!!
        assertNull(response.authentication)
        assertTrue(response.datasets.single().fieldValues.all { it.textValue.isEmpty() })
    }

    /** A login form saved with a line break in its password is reported as an invalid password, not an invalid user name. */
    @Test
    fun aPasswordWithALineBreakIsReportedAsAnInvalidPassword() {
        vaultWithLogin()
        val structure = loginScreen(pkg, password = "Ann\nPass")
        var answered = false
        val binder = Proxy.newProxyInstance(ISaveCallback::class.java.classLoader, arrayOf(ISaveCallback::class.java)) { _, m, _ ->
            if (m.name == "onSuccess") answered = true
            if (m.name == "hashCode") 0 else null
        } as ISaveCallback
        val callback = ReflectionHelpers.callConstructor(SaveCallback::class.java, ReflectionHelpers.ClassParameter.from(ISaveCallback::class.java, binder))
        val focused = structure.getWindowNodeAt(0).rootViewNode.autofillId!!
        Robolectric.setupService(PwmAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(FillContext(1, structure, focused)), Bundle(), null), callback)
        until("the save answer") { answered }
        @Suppress("UNCHECKED_CAST")
        val events = (AnalyticsTracker::class.java.getDeclaredField("queued").apply { isAccessible = true }
            .get(AnalyticsTracker.instance) as List<Pair<EventData, JSONObject?>>).map { it.first.name }
        assertTrue(events.toString(), "Credentials_invalidPassword" in events && "Credentials_invalidUsername" !in events)
    }

    /** Focus on the user name field of [app]'s login form, as PwmAccessibilityService gets it; returns what gets typed. */
    private fun focusLoginForm(app: String): Map<String, CharSequence> {
        val typed = mutableMapOf<String, CharSequence>()
        fun field(hint: String, password: Boolean) = AccessibilityNodeInfo.obtain().apply {
            packageName = app; className = "android.widget.EditText"; isEditable = true; isVisibleToUser = true
            hintText = hint; isPassword = password
            inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            shadowOf(this).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) typed[hint] = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)!!
                true
            }
        }
        val name = field("Username", false)
        val root = AccessibilityNodeInfo.obtain().apply { packageName = app; className = "android.widget.FrameLayout" }
        shadowOf(root).addChild(name)
        shadowOf(root).addChild(field("Password", true))
        AutofillMonitor.instance = null // a new process: the service's monitor starts empty
        val service = Robolectric.setupService(PwmAccessibilityService::class.java)
        shadowOf(service).setRootInActiveWindow(root)
        while (shadowOf(this.app).nextStartedActivity != null) Unit

        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { packageName = app }
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(name)
        service.onAccessibilityEvent(event)
        return typed
    }

    private fun overlayStarted(): Intent {
        var show: Intent? = null
        until("the overlay") { show = shadowOf(app).nextStartedService; show != null }
        return show!!
    }

    /** With the app unlocked, focus on a login form of the app shows the overlay's logins; the one chosen from its shown row fills. */
    @Test
    fun accessibilityOverlayFillsTheChosenLogin() {
        val user = vaultWithLogin()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get() // the user opens the app
        unlock(lock, user)
        until("unlocked") { lock.isFinishing }
        val typed = focusLoginForm(pkg)

        val show = overlayStarted()
        assertEquals(AccountsDialog::class.java.name, show.component!!.className)
        val overlay = Robolectric.buildService(AccountsDialog::class.java, show).create().startCommand(0, 1).get()
        val window = overlay.rootView.rootView // as the window manager lays the overlay out
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        val rows = overlay.rootView.findViewById<RecyclerView>(R.id.items_list)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView?>(R.id.label)?.text?.toString() == "Example Mail" }.performClick()
        until("the login filled") { typed.size == 2 }
        assertEquals(mapOf("Username" to "ann", "Password" to "Ann-Pass-1"), typed.mapValues { it.value.toString() })
    }

    /**
     * Rules: a field the rules read as e-mail gets the login's e-mail, not its user name; a web
     * form's user name field (text variation "web edit text") is found; an app
     * whose signing certificate can't be read is offered no login on the overlay, as autofill
     * refuses it (the overlay went on to the package's own domain).
     */
    @Test
    fun fieldAndDomainRules() {
        val login = VaultAccount(domain = "example.com", username = "ann", email = "ann@example.com", password = "Ann-Pass-1")
        val form = AssistStructureParser(loginScreen(pkg, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)).buildForm() as LoginForm
        assertEquals(setOf("ann@example.com", "Ann-Pass-1"), form.buildFieldValues(login).values.map { it.textValue.toString() }.toSet())
        val web = AssistStructureParser(loginScreen(pkg, "Username", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)).buildForm() as LoginForm
        assertEquals(setOf("ann", "Ann-Pass-1"), web.buildFieldValues(login).values.map { it.textValue.toString() }.toSet())
        // a login is offered to its site and the site's subdomains, not to a host whose name only ends the same
        fun offered(host: String) = ExtensionUtils.partitionByDomains(listOf(login), listOf(host)).first
        assertEquals(listOf(login), offered("login.example.com"))
        assertEquals(emptyList<VaultAccount>(), offered("myexample.com"))

        vaultWithLogin()
        focusLoginForm("com.example.notes") // not installed: no certificate to verify
        overlayStarted()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<VaultAccount>(), BaseFillDialog.matchedAccounts)
    }
}
