package com.brarilia.passwordmanager

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.account.VaultAccount
import com.brarilia.passwordmanager.activities.TagsActivity
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions.DefaultFilteringOptionsEnum
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts.SortingAccountOptionEnum
import ui.option.Selectable
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.accounts.activities.AccountDetailsActivity
import com.brarilia.passwordmanager.accounts.activities.EditAccountActivity
import com.brarilia.passwordmanager.accounts.activities.GeneratePasswordActivity
import com.brarilia.passwordmanager.accounts.activities.NewAccountActivity
import com.brarilia.passwordmanager.accounts.fragments.AccountListFragment
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.utils.LockUtils
import com.lanretro.vault.VaultManager
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
import profile.LocalUserProfile
import java.time.Duration
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import com.nulabinc.zxcvbn.Zxcvbn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Logins: the home list, add, edit, delete, the form's checks, the password generator. */
@RunWith(StartMain.Runner::class)
class LoginsJobTest {

    private val session get() = AppComponentHolder.getSessionComponent()
    private fun logins() = session.accountsDataRepo.getAllData().orEmpty()
    private fun vaultLogins() = VaultManager.getInstance().decryptVaultData().logins

    /**
     * A signed-in user's vault, unlocked: the profile kept as the sign-in screen keeps it, the keys
     * as the lock screen keeps them, the repositories loaded.
     */
    private fun unlocked(): TestVault.User {
        val user = TestVault.unlockedVault()
        LocalUserProfile().apply { email = user.email; firstName = "Test"; lastName = "User" }.save()
        LockUtils.storeKeys(RuntimeEnvironment.getApplication(), user.masterPassword, null)
        VaultHelper.updateRepositories()
        return user
    }

    /** The home screen (MainActivity, My Data tab) and its passwords entry: the login list. */
    private fun loginList(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        fun passwords() = main.findViewById<RecyclerView?>(R.id.featuresRecyclerView)?.findViewHolderForAdapterPosition(1)
        until("home shown") { passwords() != null }
        passwords()!!.itemView.performClick()
        until("login list shown") { main.supportFragmentManager.findFragmentById(R.id.container) is AccountListFragment }
        return main
    }

    private fun shown(main: MainActivity): List<String> {
        val rows = main.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        return (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView?>(R.id.account_list_item_label)?.text?.toString() }
    }

    private fun row(main: MainActivity, label: String): View {
        val rows = main.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView?>(R.id.account_list_item_label)?.text?.toString() == label }
    }

    /** Two logins saved through the logins repository, Zeta a second after Alpha (the newer), loaded. */
    private fun twoLoginsInTheVault() {
        val repo = session.accountsDataRepo
        repo.save(VaultAccount(null, "alpha.example.com", "Alpha", "ann", "", "Pass-1"))
        until("Alpha saved") { vaultLogins().size == 1 }
        Thread.sleep(1_100) // a save stamps the creation time to the second: Zeta is the newer
        repo.save(VaultAccount(null, "zeta.example.org", "Zeta", "zed", "", "Pass-2"))
        until("Zeta saved") { vaultLogins().size == 2 }
        VaultHelper.updateRepositories()
        until("both loaded") { logins().size == 2 }
    }

    /** Picks the spinner entry shown as [name], once it is offered. */
    private fun pick(spinner: Spinner, name: String) {
        fun at() = (0 until spinner.count).firstOrNull { (spinner.getItemAtPosition(it) as Selectable).displayName == name }
        until("$name offered") { at() != null }
        spinner.setSelection(at()!!)
    }

    /** Types into a field as a user does: focus first (the name field keeps only focused typing). */
    private fun type(screen: Activity, field: Int, text: String) {
        val view = screen.findViewById<TitledEditText>(field)
        view.getTextView().requestFocus()
        view.text = text
    }

    /** The list's + button, the new-login form filled in, Save. */
    private fun addLogin(main: MainActivity, name: String, site: String, user: String, password: String): NewAccountActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // the + button ignores clicks within a second
        drain()
        main.findViewById<View>(R.id.fab).performClick()
        val form = Robolectric.buildActivity(NewAccountActivity::class.java, started(NewAccountActivity::class.java)).setup().get()
        if (name.isNotEmpty()) type(form, R.id.tetName, name)
        if (site.isNotEmpty()) type(form, R.id.tetWebsite, site)
        type(form, R.id.tetUsername, user)
        type(form, R.id.tetPassword, password)
        shadowOf(form).clickMenuItem(R.id.action_done)
        until("$name saved") { form.isFinishing }
        return form
    }

    /** Forgets earlier starts (the record of starts is shared by every activity). */
    private fun drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    /** The first start of [type] since the last [drain]. */
    private fun started(type: Class<*>): Intent {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: throw AssertionError("${type.simpleName} not started")
            if (intent.component?.className == type.name) return intent
        }
    }

    private fun <T : Activity> next(type: Class<T>): T = Robolectric.buildActivity(type, started(type)).setup().get()

    /** Two logins added through the form and listed; one edited, kept across lock and unlock; the other deleted. */
    @Test
    fun addEditAndDeleteLogins() {
        val user = unlocked()
        val main = loginList()
        addLogin(main, "Alpha", "alpha.example.com", "ann", "Old-Pass-1")
        addLogin(main, "Zeta", "zeta.example.org", "zed@example.org", "Zeta-Pass-2")
        until("both listed") { shown(main).toSet() == setOf("Alpha", "Zeta") }

        // open Alpha, Edit, a new password, Save
        drain()
        row(main, "Alpha").findViewById<View>(R.id.account_front_layout).performClick()
        val details = next(AccountDetailsActivity::class.java)
        drain()
        shadowOf(details).clickMenuItem(R.id.action_credentials_edit)
        val edit = next(EditAccountActivity::class.java)
        edit.findViewById<TitledEditText>(R.id.tetPassword).text = "New-Pass-3"
        // back with the edit unsaved asks whether to discard it
        edit.onBackPressed()
        assertFalse("left without asking", edit.isFinishing)
        val discard = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(edit.getString(R.string.msgDiscardChanges), discard.findViewById<TextView>(android.R.id.message)!!.text.toString())
        discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(edit).clickMenuItem(R.id.actionSave)
        assertTrue(edit.isFinishing)
        until("saved to the vault") { vaultLogins().any { it.label == "Alpha" && it.password == "New-Pass-3" } }

        repeat(20) { idle(); Thread.sleep(50) }    // the save's reload settles
        VaultHelper.closeVault()
        val opened = TestVault.await { VaultHelper.openAndUnlockVault(PMRequestHandler.getToken(), user.email, user.masterPassword) }
        assertNull(opened.exception)
        assertEquals("New-Pass-3", vaultLogins().single { it.label == "Alpha" }.password)
        VaultHelper.updateRepositories()
        until("listed again") { shown(main).toSet() == setOf("Alpha", "Zeta") }

        // delete Zeta: its details, the bottom bar's delete, confirmed
        drain()
        row(main, "Zeta").findViewById<View>(R.id.account_front_layout).performClick()
        val zeta = next(AccountDetailsActivity::class.java)
        zeta.findViewById<BottomBarView>(R.id.bottomBar).findViewById<View>(R.id.ivDelete).performClick()
        idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(zeta.getString(R.string.delete_login_dialog_message), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("Zeta deleted") { shown(main) == listOf("Alpha") && vaultLogins().map { it.label } == listOf("Alpha") }
    }

    /** The list's search finds one login; sorting by date, then by name, changes the order. */
    @Test
    fun searchAndSortTheLoginList() {
        unlocked()
        twoLoginsInTheVault()
        val main = loginList()
        until("listed by name") { shown(main) == listOf("Alpha", "Zeta") }

        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        until("search offered") { toolbar.menu.findItem(R.id.menu_item_search) != null }
        val item = toolbar.menu.findItem(R.id.menu_item_search)
        item.expandActionView()
        val search = item.actionView as SearchView
        search.setQuery("zet", false)
        until("the search finds Zeta") { shown(main) == listOf("Zeta") }
        search.setQuery("", false)
        until("both again") { shown(main) == listOf("Alpha", "Zeta") }

        val sort = main.findViewById<Spinner>(R.id.sortSpinner)
        pick(sort, main.getString(SortingAccountOptionEnum.DateCreated.getTitleResId()))
        until("newest first") { shown(main) == listOf("Zeta", "Alpha") }
        pick(sort, main.getString(SortingAccountOptionEnum.Name.getTitleResId()))
        until("by name again") { shown(main) == listOf("Alpha", "Zeta") }
    }

    /** A login favourited and tagged on its details screen; the list filtered by the tag, by favourites, by all. */
    @Test
    fun favouriteTagAndFilterByTheTag() {
        unlocked()
        twoLoginsInTheVault()
        val main = loginList()
        until("both listed") { shown(main).toSet() == setOf("Alpha", "Zeta") }

        drain()
        row(main, "Alpha").findViewById<View>(R.id.account_front_layout).performClick()
        val details = Robolectric.buildActivity(AccountDetailsActivity::class.java, started(AccountDetailsActivity::class.java)).setup()
        val screen = details.get()
        screen.findViewById<View>(R.id.ivFavorite).performClick()
        // the bottom bar's tag button opens the tag sheet; its "create tag" opens the tags screen
        screen.findViewById<BottomBarView>(R.id.bottomBar).findViewById<View>(R.id.ivTag).performClick()
        drain()
        screen.findViewById<View>(R.id.tvCreateTag).performClick()
        val tagsIntent = started(TagsActivity::class.java)
        val tags = Robolectric.buildActivity(TagsActivity::class.java, tagsIntent).setup().get()
        tags.findViewById<EditText>(R.id.etCreateTag).setText("Work")
        tags.findViewById<View>(R.id.ibAddTag).performClick()
        idle()
        shadowOf(tags).clickMenuItem(android.R.id.home)
        shadowOf(screen).receiveResult(tagsIntent, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
        screen.onBackPressed()
        details.pause().stop().destroy()      // leaving the screen saves its changes
        until("favourite and tag saved") {
            vaultLogins().single { it.label == "Alpha" }.isFavorite &&
                session.tagsDataRepo.tagsMap.value?.get("Work")?.accountIds?.size == 1
        }

        val filter = main.findViewById<Spinner>(R.id.filterSpinner)
        pick(filter, "Work")
        until("only the tagged login") { shown(main) == listOf("Alpha") }
        pick(filter, DefaultFilteringOptionsEnum.ALL.label)
        until("all logins") { shown(main) == listOf("Alpha", "Zeta") }
        pick(filter, DefaultFilteringOptionsEnum.FAVORITE.label)
        until("only the favourite") { shown(main) == listOf("Alpha") }
    }

    /** Tags follow their logins: a second login tagged with an existing tag's name is linked to that tag, not to a new one. */
    @Test
    fun tagsFollowTheirLogins() {
        unlocked()
        twoLoginsInTheVault()
        fun login(label: String) = logins().single { it.label == label }
        fun shownWork() = session.tagsDataRepo.tagsMap.value?.get("Work")?.accountIds.orEmpty()
        until("tags loaded") { session.tagsDataRepo.tagsMap.value != null }
        session.accountsDataRepo.save(login("Alpha").apply { setTags(listOf("Work")) })
        until("Alpha tagged") { shownWork().size == 1 && VaultManager.getInstance().searchTags("Work").result.orEmpty().size == 1 }
        session.accountsDataRepo.save(login("Zeta").apply { setTags(listOf("Work")) })
        until("Zeta tagged") { shownWork().size == 2 && VaultManager.getInstance().getTagsForVaultItem(login("Zeta").accountId) != null }
        assertEquals(1, VaultManager.getInstance().searchTags("Work").result.orEmpty().size)
    }

    /** The new-login form refuses a login without a name, as validateInputs checks; nothing is saved. */
    @Test
    fun loginWithoutNameIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val before = logins().size
        val form = Robolectric.buildActivity(NewAccountActivity::class.java, Intent(app, NewAccountActivity::class.java)).setup().get()
        type(form, R.id.tetUsername, "ann")
        type(form, R.id.tetPassword, "Some-Pass-1")
        shadowOf(form).clickMenuItem(R.id.action_done)
        idle()
        assertEquals(form.getString(R.string.error_login_name_required),
            form.findViewById<TitledEditText>(R.id.tetName).getTextView().error?.toString())
        assertFalse(form.isFinishing)
        assertEquals(View.GONE, form.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(before, logins().size)
    }

    /** Length and character sets chosen on the screen; the strength shown; the password returned. */
    @Test
    fun generatePasswordWithChosenOptionsShowsItsStrength() {
        val screen = Robolectric.buildActivity(GeneratePasswordActivity::class.java).setup().get()
        screen.seekBar.progress = 0                     // the shortest: 4 characters
        screen.symbolsSwitch.performClick()             // no symbols
        screen.numbersSwitch.performClick()             // no digits
        val short = screen.passwordView.text.toString()
        assertEquals(4, short.length)
        assertTrue(short, short.all { it.isLetter() })
        val weak = (screen.passwordView.background as ColorDrawable).color
        assertTrue(weak == PasswordStrength.VERY_WEAK.getColor(screen) || weak == PasswordStrength.WEAK.getColor(screen))

        screen.numbersSwitch.performClick()             // digits again
        screen.seekBar.progress = screen.seekBar.max    // the longest
        val long = screen.passwordView.text.toString()
        assertEquals(screen.seekBar.max + 4, long.length)
        assertTrue(long, long.any { it.isDigit() } && long.all { it.isLetterOrDigit() })
        assertEquals(PasswordStrength.fromScore(4).getColor(screen), (screen.passwordView.background as ColorDrawable).color)
        assertEquals(View.GONE, screen.scoreView.visibility)    // too long to crack: "forever"
        val crackTime = screen.findViewById<TextView>(R.id.secondary_label).text.toString()
        assertTrue(crackTime, crackTime.contains("forever", true) && !crackTime.contains("post fix", true))

        screen.onOptionsItemSelected(RoboMenuItem(R.id.btn_save))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(long, shadowOf(screen).resultIntent.getStringExtra("new password"))
    }

    /** The crack-time text: each range of years has its own word (thousand, million, billion). */
    @Test
    fun crackTimeRanges() {
        val screen = Robolectric.buildActivity(GeneratePasswordActivity::class.java).setup().get()
        val zxcvbn = Zxcvbn()
        val years = 31_536_000L
        fun seconds(p: String) = zxcvbn.measure(p).crackTimeSeconds.onlineNoThrottling10perSecond.toLong()
        // random-looking strings of growing length until one falls in each range
        val chars = "qZ7!kP2@mX9#wR4%tY6&"
        fun find(from: Long, to: Long) = (1..60).map { n -> (0 until n).map { chars[(it * 7 + n) % chars.length] }.joinToString("") }
            .first { seconds(it) in from until to }
        val billion = find(years * 1_000_000_000L, Long.MAX_VALUE)
        val count = screen.evaluateStrength(billion)
        assertEquals(seconds(billion) / (years * 1_000_000_000L), count)
        assertEquals(screen.resources.getQuantityString(R.plurals.BILLION_POST_FIX, count.toInt()), screen.secondaryText)
        val million = find(years * 1_000_000L, years * 1_000_000_000L)
        screen.evaluateStrength(million)
        assertEquals(screen.resources.getQuantityString(R.plurals.MILLION_POST_FIX, (seconds(million) / (years * 1_000_000L)).toInt()), screen.secondaryText)
        assertFalse(screen.secondaryText == screen.FOREVER)
    }
}
