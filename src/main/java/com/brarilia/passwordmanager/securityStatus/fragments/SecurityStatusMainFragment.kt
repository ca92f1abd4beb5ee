/*
 * Shows the password-manager security score screen: a percentage gauge, a message and six category
 * rows, each with a count, plus a "get pro" banner. onViewCreated fetches SecurityStatusViewModel
 * and starts its report, onResume (re)attaches LiveData observers, and each observer pushes counts
 * or the score state into the views. A finished score is animated on a background thread whose
 * Future is kept in animationFuture so onPause can cancel it. Row clicks open
 * SecurityStatusDetailsListFragment for that list type, or BreachChecksDialog for breached
 * accounts, whose answer returns through onBreachChecksChanged.
 */
package com.brarilia.passwordmanager.securityStatus.fragments

import app.securitystatus.AccountSecurityStatus
import app.securitystatus.SecurityScoreLevel
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.securityStatus.util.SSStatusTypeEnum
import com.brarilia.passwordmanager.securityStatus.util.SecurityScoreType
import dialogs.BreachChecksDialog
import dialogs.InfoDialogFragment
import kotlinx.android.synthetic.main.security_status_fragment.*
import app.authenticator.presenter.LifecycleCallbacks
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.brarilia.passwordmanager.securityStatus.util.SecurityScore
import textutils.fromHtml
import app.viewmodel.SecurityStatusViewModel
import java.util.concurrent.Future

/**
 * Acts as the tab root of the security status stack and as the listener that BreachChecksDialog
 * calls back.
 */
class SecurityStatusMainFragment : BaseMainFragment(), LifecycleCallbacks, BreachChecksDialog.BreachChecksDialogListener {
    private lateinit var viewModel: SecurityStatusViewModel
    /**
     * Holds the running gauge animation. A new one starts only when this is null or done, and
     * onPause cancels it.
     */
    private var animationFuture: Future<Unit>? = null

    /**
     * Rows are turned off in the calculating and message-only states and on again when a score is
     * finished, so they can't be tapped while their lists are not ready.
     */
    private fun setItemsEnabled(isEnabled: Boolean) {
        breachedAccountsItem.isEnabled = isEnabled
        unsafeWebsitesItem.isEnabled = isEnabled
        passwordStrengthItem.isEnabled = isEnabled
        reusedPasswordItem.isEnabled = isEnabled
        ignoredAccountsItem.isEnabled = isEnabled
        breachedUnknownItem.isEnabled = isEnabled
    }

    /**
     * Called on every onResume. Each LiveData first drops this fragment's observers so repeated
     * resumes don't stack duplicate observers. Every count observer treats a null list as 0.
     */
    private fun observeViewModel() {
        viewModel.breachedLiveData.removeObservers(this)

        viewModel.breachedLiveData.observe(this, Observer { breachedAccounts ->
            breachedAccountsItem.setValue(breachedAccounts?.size ?: 0)
        })

        viewModel.unsafeWebsiteLiveData.removeObservers(this)
        viewModel.unsafeWebsiteLiveData.observe(this, Observer { unsafeWebsites ->
            unsafeWebsitesItem.setValue(unsafeWebsites?.size ?: 0)
        })

        viewModel.weakPassLiveData.removeObservers(this)
        viewModel.weakPassLiveData.observe(this, Observer { weakPassAccounts ->
            passwordStrengthItem.setValue(weakPassAccounts?.size ?: 0)
        })

        viewModel.reusedPassLiveData.removeObservers(this)
        viewModel.reusedPassLiveData.observe(this, Observer { reusedPassAccounts ->
            reusedPasswordItem.setValue(reusedPassAccounts?.size ?: 0)
        })

        viewModel.ignoredLiveData.removeObservers(this)
        viewModel.ignoredLiveData.observe(this, Observer { ignoredAccounts ->
            ignoredAccountsItem.setValue(ignoredAccounts?.size ?: 0)
        })

        // The size of this map, not a sum of the row counts, is shown as the number of accounts to
        // improve.
        viewModel.totalMap.removeObservers(this)
        viewModel.totalMap.observe(this, Observer { totalMap ->
            accountsToImproveValue.text = (totalMap?.size ?: 0).toString()
        })

        viewModel.securityStatusScore.removeObservers(this)
        viewModel.securityStatusScore.observe(this, Observer {
            it?.let { applyStatus(it) }
        })

        // The warning icon is only touched when the user has pro benefits. It shows when
        // premiumState is false, that is, when breach checks are switched off; a null state hides
        // it.
        viewModel.premiumState.removeObservers(this)
        viewModel.premiumState.observe(this, Observer {
            viewModel.apply {
                if (this.hasProBenefits.value == true) {
                    breachedAccountsItem.setWarningIconVisible(it == false)
                }
            }
        })

        viewModel.breachedUnknownLiveData.removeObservers(this)
        viewModel.breachedUnknownLiveData.observe(this, Observer {
            breachedUnknownItem.setValue(it?.size ?: 0)

        })
    }

    /**
     * postValue delivers on the main thread later, so observers attached right after in onResume
     * still receive this value.
     */
    private fun postProStatus() {
        viewModel.premiumState.postValue(AppPreferences.isBreachChecksEnabled(PManagerApplication.instance))
    }

    private fun setClickListeners() {
        breachedAccountsItem.setOnClickListener { onBreachedAccountsClicked(it) }
        unsafeWebsitesItem.setOnClickListener { onUnsafeWebsitesClicked(it) }
        passwordStrengthItem.setOnClickListener { onPasswordStrengthClicked(it) }
        reusedPasswordItem.setOnClickListener { onReusedPasswordClicked(it) }
        ignoredAccountsItem.setOnClickListener { onIgnoredAccountsClicked(it) }
        breachedUnknownItem.setOnClickListener { onBreachedUnknownClicked(it) }
        getProCta.setOnClickListener { onGetProClicked(it) }
    }

    private fun showSecurityInfoDialog() {
        InfoDialogFragment.factory.create(getString(R.string.fqa_security), getString(R.string.info_security_status_message))
                .show(this.requireActivity().supportFragmentManager, InfoDialogFragment::class.java.simpleName)
    }

    /**
     * The accounts are only checked for null or empty, which shows a toast instead. The details
     * fragment gets just the list type and is pushed onto the security status tab stack.
     */
    private fun openDetailsList(listType: ListType, accounts: Collection<AccountSecurityStatus>?) {
        if (accounts.isNullOrEmpty()) {
            Toast.makeText(requireContext(), R.string.no_details_available_label, Toast.LENGTH_SHORT).show()
        } else {
            val fragment = SecurityStatusDetailsListFragment.newInstance(listType)
            navigator?.showFragment(fragment, "SECURITY_STATUS_TAB_STACK", logTag = SecurityStatusDetailsListFragment.TAG)
        }
    }

    /**
     * Gradient colours are updated on every call. If an earlier animation is still running, no
     * second loop starts and the gauge keeps its current run.
     */
    private fun startLoadingAnimation(endProgress: Int, scoreLevel: SecurityScoreType) {
        securityStatusScoreProgressBar.setGradientColors(scoreLevel.getGradientColors())
        var progress = 0
        var delay = 10L
        if (animationFuture?.isDone == true || animationFuture == null) {
            animationFuture = doAsync {
                // The loop steps from 0 up to and including endProgress, so a score of 50 shows 51
                // values; only this loop reads and advances progress and delay.
                while (progress <= endProgress) {
                    // value shown by this UI step
                    val displayedProgress = progress
                    // Background-thread values are handed to the main thread here because views
                    // may only be changed there.
                    uiThread {
                        // The view may be gone or hidden by the time this runs, so nothing is
                        // drawn then.
                        view?.let {
                            if (it.isShown) {
                                progressBarLevel.text = "${displayedProgress}%"
                                securityStatusScoreProgressBar.setProgress(displayedProgress)
                            }
                        }
                    }
                    progress++
                    if (progress == (0.8 * endProgress).toInt()) {
                        // The animation slows for its last fifth. With endProgress 50, 0.8 × 50
                        // gives 40; displays 0–38 sleep 10 ms and 39–50 sleep 30 ms, about 750 ms
                        // in all. For endProgress 0 or 1 the target truncates to 0, which progress
                        // never equals after its first increment, so every step stays at 10 ms.
                        delay = 30L
                    }
                    Thread.sleep(delay)
                }
            }
        }
    }

    private fun cancelLoadingAnimation() {
        // cancel(true) interrupts the worker thread, which breaks Thread.sleep and so stops the
        // loop. A cancelled Future reports isDone, so the next finished score can start a fresh
        // animation.
        animationFuture?.cancel(true)
    }

    /**
     * The percentage label and the message always share one colour.
     */
    private fun setMessageColor(@ColorInt textColor: Int) {
        securityStatusMessage.setTextColor(textColor)
        progressBarLevel.setTextColor(textColor)
    }

    /**
     * Any status type not listed leaves the screen as it was.
     */
    private fun applyStatus(status: SecurityScore) {
        when (status.statusType) {
            SSStatusTypeEnum.CALCULATING_SS -> {
                showCalculating(status.score)
            }
            SSStatusTypeEnum.IGNORED_SS -> {
                showIgnoredMessage()
            }
            SSStatusTypeEnum.FINISHED_SS -> {
                showFinished(status.score)
            }
            SSStatusTypeEnum.EMPTY_ACCOUNT_LIST -> {
                showEmptyAccountList()
            }
            else -> {
            }
        }
    }

    private fun showEmptyAccountList() {
        showMessage(R.string.add_accounts_alert_message)
    }

    private fun showIgnoredMessage() {
        showMessage(R.string.you_recently_ignored_warnings_message)
    }

    /**
     * The spinner replaces the gauge, and the current score is formatted into the loading message
     * as HTML.
     */
    private fun showCalculating(score: Int) {
        securityStatusScoreProgressBar.startSpinner()
        progressBarLevel.text = getString(R.string.calculating_label)
        securityStatusMessage.text = String.format(getString(R.string.security_status_loading_message), score).fromHtml()
        setMessageColor(ContextCompat.getColor(requireContext(), R.color.ar_color_grey_text))
        setItemsEnabled(false)
    }

    /**
     * Clears the gauge and shows "-" instead of a percentage for states that have no score.
     */
    private fun showMessage(text: Int) {
        securityStatusScoreProgressBar.reset()
        progressBarLevel.text = "-"
        securityStatusMessage.text = getString(text)
        setMessageColor(ContextCompat.getColor(requireContext(), R.color.ar_color_grey_text))
        setItemsEnabled(false)
    }

    /**
     * SecurityScoreLevel maps the raw score to a score type, which picks the label and colours;
     * the gauge then counts up from 0 to the score.
     */
    private fun showFinished(score: Int) {
        val scoreLevel = SecurityScoreLevel(score)
        val scoreType = scoreLevel.scoreType
        setItemsEnabled(true)
        showScoreLabel(scoreType)
        startLoadingAnimation(score, scoreType)
    }

    private fun showScoreLabel(scoreType: SecurityScoreType) {
        securityStatusMessage.text = getString(R.string.security_status_message, getString(scoreType.getScoreTypeResId())).fromHtml()
        // The text takes the first gradient colour of the score type, matching the gauge's start.
        setMessageColor(scoreType.getGradientColors()[0])
    }

    private fun onGetProClicked(view: View) {
        LicensingTracking.trackGetProClicked("Security Status")

        ProLandingActivity.start(requireContext())
    }

    private fun onBreachedUnknownClicked(view: View) {
        openDetailsList(ListType.BREACHED_UNKNOWN, viewModel.breachedUnknownLiveData.value)
    }

    private fun onBreachedAccountsClicked(view: View) {
        // The dialog appears unless breach checks are on or pro benefits are known to be absent; a
        // null premium state with pro benefits, or a null pro-benefits value, also leads to the
        // dialog. Its result returns through onBreachChecksChanged.
        if (viewModel.premiumState.value != true && viewModel.hasProBenefits.value != false) {
            val breachChecksDialog = BreachChecksDialog()
            breachChecksDialog.show(requireFragmentManager(), BreachChecksDialog::class.java.simpleName)
            breachChecksDialog.setListener(this)
            return
        }
        openDetailsList(ListType.BREACHED_ACCOUNTS, viewModel.breachedLiveData.value)
    }

    private fun onUnsafeWebsitesClicked(view: View) {
        openDetailsList(ListType.UNSAFE_WEBSITES, viewModel.unsafeWebsiteLiveData.value)
    }

    private fun onPasswordStrengthClicked(view: View) {
        openDetailsList(ListType.PASSWORD_STRENGTH, viewModel.weakPassLiveData.value)
    }

    private fun onReusedPasswordClicked(view: View) {
        openDetailsList(ListType.REUSED_PASSWORD, viewModel.reusedPassLiveData.value)
    }

    private fun onIgnoredAccountsClicked(view: View) {
        openDetailsList(ListType.IGNORED_ACCOUNTS, viewModel.ignoredLiveData.value)
    }

    override fun onBreachChecksChanged(isUserEnabledBreachChecks: Boolean) {
        // Does nothing without confirmed pro benefits. Turning checks off opens the breached list
        // at once; turning them on asks the view model to refresh from the server instead.
        if (viewModel.hasProBenefits.value == true) {
            viewModel.premiumState.postValue(isUserEnabledBreachChecks)
            if (!isUserEnabledBreachChecks) {
                openDetailsList(ListType.BREACHED_ACCOUNTS, viewModel.breachedLiveData.value)
            } else {
                viewModel.refreshFromServer()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tells the navigator this fragment is the root of its tab.
        navigator?.onTabRootFragmentCreated()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops items already added by the host or earlier fragments, so only the security status
        // menu shows.
        menu.clear()
        inflater.inflate(R.menu.security_status_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.security_status_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_security_status) {
            showSecurityInfoDialog()
        }
        // The base result is returned even when the info item was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        cancelLoadingAnimation()
    }

    override fun onResume() {
        super.onResume()
        postProStatus()
        observeViewModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(R.string.security_status)
        // Must run before the observers below and before onResume, because viewModel is lateinit
        // and every observer and click handler reads it.
        initViewModel()

        // The view can be recreated while the fragment lives on, so the old observer is removed
        // before a new one is added.
        viewModel.hasProBenefits.removeObservers(this)
        viewModel.hasProBenefits.observe(this, Observer {
            if (it == true) {
                getProBanner.visibility = View.GONE
            } else {
                getProBanner.visibility = View.VISIBLE
                // OR-ing the flag keeps any existing paint flags, and repeated calls leave the
                // underline set.
                getProCta.paintFlags = getProCta.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        })

        setClickListeners()
    }

    override fun onHostBackPressed() {
        // Back on this tab root clears the whole navigator stack rather than popping one entry.
        navigator?.clearBackStack()
    }

    override fun onHostNavigateUp() {
        navigator?.navigateUp()
    }

    private fun initViewModel() {
        // The view model is scoped to this fragment, so it outlives view recreation. A new status
        // report is requested every time the view is created.
        viewModel = ViewModelProviders.of(this).get(SecurityStatusViewModel::class.java)
        viewModel.reportSecurityStatus()
    }

}
