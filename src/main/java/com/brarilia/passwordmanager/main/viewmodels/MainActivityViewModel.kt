/*
 * Runs the main screen's bottom-tab navigation and drawer links. Each of three tabs keeps a stack
 * of fragment tags in tabStacks. pushFragment records a tag on a tab's stack and swaps the
 * container through a back-stack entry named by that tag. switchTab either starts a tab with its
 * root fragment or re-shows the tag on top of its stack, and popTab unwinds one entry and re-shows
 * the one beneath. openBrowser maps drawer items to web links. Repositories and the profile come
 * from AppComponentHolder when the model is built, so the session component must be in place by
 * then.
 */
package com.brarilia.passwordmanager.main.viewmodels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.authenticator.fragments.AuthenticatorsListFragment
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingRepo
import com.brarilia.passwordmanager.main.DrawerMenuItems
import com.brarilia.passwordmanager.main.MyDataFragment
import com.brarilia.passwordmanager.securityStatus.fragments.SecurityStatusMainFragment
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.tracking.logEventWithProperties
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.R
import app.di.AppComponentHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import prefs.ActivityNavigator
import prefs.AppVersionUtil
import com.brarilia.oauth2.model.UserProfile
import java.util.Stack

class MainActivityViewModel : ViewModel() {
    /**
     * Must be set before any path builds MyDataFragment, which happens in switchTab's default
     * branch and getOrCreateFragment's fallback; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var encKey: String
    /**
     * Read once at construction; the reference is not refreshed afterwards.
     */
    val userProfile: UserProfile? = AppComponentHolder.getAppComponent().dataRepo.currentUserProfile()
    private val filesRepo: FilesDataRepo = AppComponentHolder.getSessionComponent().filesDataRepo
    /**
     * Maps a tab name to its stack of fragment tags, the top being the screen last shown in that
     * tab. Keys are the three names from createTabStacks; other names find no stack, so no tag is
     * recorded or popped for them.
     */
    private var tabStacks: HashMap<String, Stack<String>> = createTabStacks()
    val licensingRepo: LicensingRepo = AppComponentHolder.getSessionComponent().licensingRepo
    /**
     * Recomputed from the license list each time licensesLiveData changes while this LiveData has
     * an active observer.
     */
    val proBenefits: LiveData<Boolean> =
        Transformations.map(licensingRepo.licensesLiveData) { licenses -> LicensingHelper.hasProBenefits(licenses) }

    fun deleteUnusedFiles() {
        FileRepository.deleteNotUsedFiles(PManagerApplication.instance, filesRepo)
    }

    private fun getOrCreateFragment(
        supportFragmentManager: androidx.fragment.app.FragmentManager,
        tag: String,
        tabStack: String?,
    ): androidx.fragment.app.Fragment {
        // An existing fragment with the tag is reused as is. Only when none is found is a new root
        // fragment of the tab created, whatever the tag named; for example, a missing tag in
        // AUTHENTICATOR_TAB_STACK yields a fresh AuthenticatorsListFragment.
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            // A null or unknown tab falls through to MyDataFragment, which needs encKey set.
            when (tabStack) {
                "AUTHENTICATOR_TAB_STACK" -> fragment = AuthenticatorsListFragment()
                "SECURITY_STATUS_TAB_STACK" -> fragment = SecurityStatusMainFragment()
                else -> fragment = MyDataFragment.newInstance(encKey)
            }
        }

        return fragment
    }

    /**
     * Every tab starts with an empty stack, which switchTab reads as the signal to show the tab's
     * root fragment.
     */
    private fun createTabStacks(): HashMap<String, Stack<String>> {
        val stacks = HashMap<String, Stack<String>>()
        stacks["MY_DATA_TAB_STACK"] = Stack()
        stacks["AUTHENTICATOR_TAB_STACK"] = Stack()
        stacks["SECURITY_STATUS_TAB_STACK"] = Stack()
        return stacks
    }

    /**
     * Checks the item before switching. navigation_logins leads to the security status tab, and
     * any item id other than the authenticator and logins ids opens the My Data tab.
     */
    fun onMenuItemSelected(
        supportFragmentManager: androidx.fragment.app.FragmentManager,
        menuItem: MenuItem,
    ) {
        menuItem.isChecked = true
        when (menuItem.itemId) {
            R.id.navigation_authenticator -> {
                switchTab(supportFragmentManager, "AUTHENTICATOR_TAB_STACK")
            }
            R.id.navigation_logins -> {
                switchTab(supportFragmentManager, "SECURITY_STATUS_TAB_STACK")
            }
            else -> {
                switchTab(supportFragmentManager, "MY_DATA_TAB_STACK")
            }
        }
    }

    /**
     * Runs on the main dispatcher because the coroutine shows toasts and starts an activity; the
     * link helpers are called inside it as well.
     */
    fun openBrowser(context: Activity, menuItem: DrawerMenuItems) {
        viewModelScope.launch(Dispatchers.Main) {
            val url: String?
            val languageCode = AppVersionUtil.getLanguageCode(context)

            when (menuItem) {
                DrawerMenuItems.MY_ACCOUNT -> {
                    logEventWithProperties(
                        TrackingEvents.openAccount,
                        mapOf("context" to "drawer menu")
                    )
                    url =
                        UserDataManager().getProfileLink(PMRequestHandler.oeToken, languageCode)
                }

                DrawerMenuItems.RENEWAL_CANCEL -> {
                    val format = context.getString(R.string.link_cancellation_policy)
                    // The cancellation-policy string is a format pattern that receives the
                    // language code.
                    url = java.lang.String.format(format, languageCode)
                }

                DrawerMenuItems.RENEWAL_SETTINGS -> {
                    url = UserDataManager().getPlansLink(PMRequestHandler.oeToken, languageCode)
                }

                DrawerMenuItems.CONTRACT_CANCELLATION -> url =
                    context.getString(R.string.contract_cancellation_link)

                else -> url = ""
            }
            // The items with no branch above (APP_SETTINGS, APP_FEEDBACK, APP_LOCK) get an empty
            // URL and end here, as does a null or empty link from the helpers.
            if (url.isNullOrEmpty()) {
                Toast.makeText(context, R.string.generic_something_is_wrong, Toast.LENGTH_SHORT)
                    .show()
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                // A false result from tryStartActivity leads to the missing-browser message
                // instead of the generic error.
                if (!ActivityNavigator.tryStartActivity(context, browserIntent)) {
                    Toast.makeText(
                        context,
                        R.string.missing_web_browser_error_dialog_msg,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    fun popBackStackTo(
        supportFragmentManager: androidx.fragment.app.FragmentManager,
        tag: String?,
    ) {
        // Pops every back-stack entry above the newest one named tag, and that entry too because
        // of the inclusive flag.
        supportFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * The tab's stack must not be empty, because peek on an empty Stack throws
     * EmptyStackException. Worked case: the stack [TAG_MY_DATA_FRAGMENT, D] pops the back stack
     * through entry D and drops D. It then re-shows the fragment for TAG_MY_DATA_FRAGMENT, leaving
     * that one tag on the stack.
     */
    fun popTab(supportFragmentManager: androidx.fragment.app.FragmentManager, currentTab: String) {
        tabStacks[currentTab]?.let { stack ->
            popBackStackTo(supportFragmentManager, stack.peek())
            stack.pop()
            if (!stack.empty()) {
                val tag = stack.peek()
                if (tag != null) {
                    val fragment = getOrCreateFragment(
                        supportFragmentManager,
                        tag,
                        currentTab
                    )
                    // Called without tabStack because the tag is already on the stack and must not
                    // be pushed a second time.
                    pushFragment(
                        supportFragmentManager,
                        fragment,
                        tag = tag
                    )
                }
            }
        }
    }

    /**
     * The tag names both the fragment and its back-stack entry, which popBackStackTo later pops by
     * name. The tag goes onto a tab's stack only when tabStack is given.
     */
    fun pushFragment(
        supportFragmentManager: androidx.fragment.app.FragmentManager,
        fragment: androidx.fragment.app.Fragment,
        tabStack: String? = null,
        tag: String,
    ) {
        tabStack?.let { tabStacks[it]?.push(tag) }
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun switchTab(supportFragmentManager: androidx.fragment.app.FragmentManager, tabStack: String) {
        var fragment: androidx.fragment.app.Fragment
        tabStacks[tabStack]?.let { stack ->
            if (stack.size == 0) {
                when (tabStack) {
                    "AUTHENTICATOR_TAB_STACK" -> {
                        pushFragment(
                            supportFragmentManager,
                            AuthenticatorsListFragment(),
                            "AUTHENTICATOR_TAB_STACK",
                            "TAG_AUTHENTICATOR_LIST_FRAGMENT"
                        )
                        logEvent(TrackingEvents.authenticatorDisplay)
                    }
                    "SECURITY_STATUS_TAB_STACK" -> {
                        pushFragment(
                            supportFragmentManager,
                            SecurityStatusMainFragment(),
                            "SECURITY_STATUS_TAB_STACK",
                            "TAG_SECURITY_STATUS_FRAGMENT"
                        )
                    }
                    else -> {
                        fragment = MyDataFragment.newInstance(encKey)
                        pushFragment(
                            supportFragmentManager,
                            fragment,
                            "MY_DATA_TAB_STACK",
                            "TAG_MY_DATA_FRAGMENT"
                        )
                    }
                }
            } else {
                // lastElement is the same entry peek returns, the tab's last-shown screen.
                val topTag = stack.lastElement()
                topTag?.let {
                    fragment = getOrCreateFragment(
                        supportFragmentManager,
                        it,
                        tabStack
                    )
                    // tabStack is omitted so the top tag is not recorded twice.
                    pushFragment(
                        supportFragmentManager,
                        fragment,
                        tag = topTag
                    )
                }
            }
        }

        //clear the login component unless switching to the security status tab
        if (tabStack != "SECURITY_STATUS_TAB_STACK") {
            AppComponentHolder.clearLoginComponent()
        }
    }
}
