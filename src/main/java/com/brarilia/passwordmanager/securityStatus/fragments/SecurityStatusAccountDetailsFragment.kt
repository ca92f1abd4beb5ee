/*
 * Shows one account's security status: it obtains a view model for the account id and observes its
 * live status, so each update rebinds the credential fields and the action-bar title. Binding
 * shows either the secure panel or the issues panel. For the issues panel, the status's warning
 * type is resolved to a finer variant and one warning card is inflated per applicable issue.
 * Button presses go to a BreachActionListener that the host must supply through setListener,
 * otherwise they do nothing. The options menu offers a help dialog, hidden when a list type other
 * than the unknown-breach category is passed in the arguments.
 */
package com.brarilia.passwordmanager.securityStatus.fragments

import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.database.room.entities.BreachSource
import com.brarilia.passwordmanager.ui.textView.TitledTextView
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.SecurityStatusUtils
import util.HtmlUtils
import dialogs.HelpDialog
import app.securitystatus.AccountSecurityStatus
import app.securitystatus.AccountSecurityRecord
import app.viewmodel.AccountSecurityState
import app.viewmodel.AccountStatusViewModel
import app.viewmodel.AccountDetailsViewModelFactory
import com.brarilia.passwordmanager.AppPreferences
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_compromised_account_details.view.*

class SecurityStatusAccountDetailsFragment: Fragment() {

	// Receives button actions; it stays null until setListener is called, and every call through
	// it is null-safe, so presses are dropped until then.
	private var listener: BreachActionListener? = null
	// Set in onViewCreated, which runs before onResume and onPause read it; reading it earlier
	// throws UninitializedPropertyAccessException.
	lateinit var viewModel: AccountStatusViewModel

	override fun onCreate(savedInstanceState: Bundle?){
		super.onCreate(savedInstanceState)
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
		// called.
		setHasOptionsMenu(true)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	// The reverse of the first visibility steps in showWarnings, so repeated binds can switch
	// between the two panels.
	private fun showSecureAccountState() {
		requireView().accountIssuesSolutions.visibility = View.GONE
		requireView().secureAccountContainer.visibility = View.VISIBLE
	}

	// Builds one warning card: each case picks an icon, a title and an HTML message filled from
	// the status, and showDot decides whether the icon is tinted red. Date-based cases with a
	// blank date leave the message null, so the card shows a title with no body. Example: a
	// website breach whose isAlert() is false gives showDot true and a red tint; isAlert() true or
	// a null websiteBreach gives false.
	private fun createWarningView(type: WarningType, accountSecurityLevel: AccountSecurityStatus): View {
		// Inflated without a parent; the caller's addView supplies the container's layout params.
		val warningView = View.inflate(context,
			R.layout.view_compromised_password_warning, null)

		val warningImage: ImageView = warningView.findViewById(R.id.warningImage)
		val warningTitle: TextView = warningView.findViewById(R.id.title)
		val warningText: TextView = warningView.findViewById(R.id.message)

		// Cases that never assign showDot keep this true: account breach warning, weak protocol
		// and the four dependent variants. The red tint is then applied even over the yellow
		// weak-protocol icon.
		var showDot = true
		var titleTextId = R.string.compromised_password_warning_title
		var warningImageId = R.drawable.ic_warning_red
		// Has no initializer, so every branch of the when must assign it, which the compiler
		// enforces.
		var warningHtml: Spanned?

		when(type) {
			WarningType.PASSWORD_BREACH -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.compromised_password_warning_title
				// Tinted only when a password breach exists and is not an alert; a null breach
				// yields false through the elvis.
				showDot = accountSecurityLevel.getPasswordBreach()?.isAlert()?.not() ?: false
				warningHtml = HtmlUtils.fromHtml(getString(R.string.password_compromised_message).format(accountSecurityLevel.domain))
			}
			WarningType.ACCOUNT_BREACH_WARNING -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.account_call_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.accountBreach?.getTimestamp())
				warningHtml = if (formattedDate.isNullOrBlank()) {
					null
				} else {
					val breachDate = formattedDate
					// The same formatted date fills both placeholders of this string.
					HtmlUtils.fromHtml(getString(R.string.account_breach_warning)
						.format(breachDate, breachDate))
				}
			}
			WarningType.ACCOUNT_BREACH_ALERT -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.account_call_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.accountBreach?.getTimestamp())
				warningHtml = if (formattedDate.isNullOrBlank()) {
					null
				} else {
					HtmlUtils.fromHtml(getString(R.string.account_breach_alert)
						.format(formattedDate))
				}
				showDot = false
			}
			WarningType.WEBSITE_BREACH_HIBP -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.breached_website_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.websiteBreach?.getTimestamp())
				showDot = accountSecurityLevel.websiteBreach?.isAlert()?.not() ?: false
				warningHtml = if (formattedDate.isNullOrBlank()) {
					null
				} else {
					HtmlUtils.fromHtml(getString(R.string.websites_compromised_message).format(formattedDate))
				}
			}
			WarningType.WEBSITE_BREACH_BRARILIA -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.breached_website_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.websiteBreach?.getTimestamp())
				showDot = accountSecurityLevel.websiteBreach?.isAlert()?.not() ?: false
				warningHtml = if (formattedDate.isNullOrBlank()) {
					null
				} else {
					HtmlUtils.fromHtml(getString(R.string.brarilia_website_breach_message).format(formattedDate))
				}
			}
			WarningType.WEAK_PROTOCOL -> {
				warningImageId = R.drawable.ic_warning_yellow
				titleTextId = R.string.weak_protocol
				warningHtml = HtmlUtils.fromHtml(getString(R.string.no_https_message).format(accountSecurityLevel.domain))
			}
			WarningType.OTHER_BREACH -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.account_call_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.getOtherBreach()?.getTimestamp())
				warningHtml = if (formattedDate.isNullOrBlank()) {
					null
				} else {
					HtmlUtils.fromHtml(getString(R.string.other_breaches_message).format(formattedDate))
				}
				showDot = false
			}
			WarningType.DEPENDENT_BREACH_USERNAME -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.dependent_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.getDependentBreach()?.getTimestamp())
				// Both the dependent breach's date and its domain are needed; if either is blank
				// the card has no body.
				warningHtml = if (formattedDate.isNullOrBlank() || accountSecurityLevel.getDependentBreach()?.getDomain().isNullOrBlank()) {
					null
				} else {
					val domain = accountSecurityLevel.getDependentBreach()?.getDomain()
					// getString with arguments formats domain first, then date, into the resource
					// string.
					HtmlUtils.fromHtml(String.format(getString(R.string.dependent_breach_username, domain, formattedDate)))
				}
			}
			WarningType.DEPENDENT_WEBSITE_HIBP -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.dependent_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.getDependentBreach()?.getTimestamp())
				warningHtml = if (formattedDate.isNullOrBlank() || accountSecurityLevel.getDependentBreach()?.getDomain().isNullOrBlank()) {
					null
				} else {
					val domain = accountSecurityLevel.getDependentBreach()?.getDomain()
					HtmlUtils.fromHtml(String.format(getString(R.string.dependent_breach_website_hibp, domain, formattedDate)))
				}
			}
			WarningType.DEPENDENT_WEBSITE_BRARILIA -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.dependent_breach_title
				val formattedDate = SecurityStatusUtils.formatDate(requireContext(), accountSecurityLevel.getDependentBreach()?.getTimestamp())
				warningHtml = if (formattedDate.isNullOrBlank() || accountSecurityLevel.getDependentBreach()?.getDomain().isNullOrBlank()) {
					null
				} else {
					val domain = accountSecurityLevel.getDependentBreach()?.getDomain()
					// Placeholder order is domain, then date, as in the other dependent variants.
					HtmlUtils.fromHtml(getString(R.string.dependent_breach_website_brarilia).format(domain, formattedDate))
				}
			}
			WarningType.DEPENDENT_AUC -> {
				warningImageId = R.drawable.ic_warning_red
				titleTextId = R.string.dependent_breach_title
				val domain = accountSecurityLevel.getDependentBreach()?.getDomain()
				// There is no blank check here, so this card always gets a message body.
				warningHtml = HtmlUtils.fromHtml(String.format(getString(R.string.auc_dependent_breach_message), domain))
			}
			WarningType.AUC_BREACH -> {
				warningImageId = R.drawable.ic_warning_yellow
				titleTextId = R.string.auc_title
				warningHtml = HtmlUtils.fromHtml(getString(R.string.auc_alert))
				showDot = false
			}
			else -> {
				warningHtml = null
				showDot = false
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(RuntimeException("unknown warning type"))
			}
		}

		warningImage.setImageResource(warningImageId)
		warningTitle.text = getString(titleTextId)
		warningText.text = warningHtml
		// Makes links inside the HTML message respond to taps.
		warningText.movementMethod = LinkMovementMethod.getInstance()

		if (showDot) {
			// mutate() gives this card its own drawable state, so the tint does not spread to
			// other views using the same resource.
			DrawableCompat.setTint(warningImage.drawable.mutate(), ContextCompat.getColor(requireContext(), R.color.warnRed))
		}

		return warningView
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		// Clearing first drops items already added to the shared menu, so only this fragment's
		// menu is shown.
		menu.clear()
		inflater.inflate(R.menu.menu_compromised_password, menu)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		val menuItem = menu.findItem(R.id.menuHelp)
		// Set by newInstance.
		val listType = arguments?.getString("extra_list_type")
		if (listType != null) {
			// Help stays visible when no list type was passed or when it equals the unknown-breach
			// tracking value.
			if (listType != ListType.BREACHED_UNKNOWN.trackingValue && menuItem != null) {
				menuItem.isVisible = false
			}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId) {
			R.id.menuHelp -> {
				showOtherBreachesHelp()
			}
		}
		// Help is handled, but the superclass result is returned, so the selection is not reported
		// as consumed here.
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.activity_compromised_account_details, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The id comes from the host activity's intent, not from this fragment's arguments. A
		// missing extra becomes an empty string passed to the factory.
		val accountId = requireActivity().intent.getStringExtra("extra_account_id") ?: ""
		// Scoped to this fragment, so the same view model is returned again after a configuration
		// change.
		viewModel = ViewModelProviders.of(this, AccountDetailsViewModelFactory(accountId)).get(
			AccountStatusViewModel::class.java
		)
		val liveData = viewModel.statusLiveData
		// Drops earlier observers registered under this owner, so one update binds only once.
		liveData.removeObservers(this)
		liveData.observe(this, object : Observer<AccountSecurityState> {
			override fun onChanged(t: AccountSecurityState?) {
				// bindAccount returns early for a null level, but the title is still refreshed.
				bindAccount(t?.accountSecurityLevel)
				updateTitle()
			}

		})
	}

	// Reads the LiveData's current value rather than the callback argument; a missing value sets
	// the title to null.
	private fun updateTitle() {
		(requireActivity() as AppCompatActivity).supportActionBar?.title = viewModel.statusLiveData.value?.accountSecurityLevel?.accountName
	}

	override fun onPause() {
		super.onPause()
		// Paired with onResume: observing again there redelivers the current value, so every
		// resume rebinds the screen.
		viewModel.statusLiveData.removeObservers(this)
	}

	override fun onResume() {
		updateTitle()
		// Removes the observer added in onViewCreated before adding this one, keeping a single
		// active observer.
		viewModel.statusLiveData.removeObservers(this)
		viewModel.statusLiveData.observe(this, Observer<AccountSecurityState> { t ->
			bindAccount(t?.accountSecurityLevel)
			updateTitle()
		})
		super.onResume()
	}

	// Clears the cards and fills the issues panel. The main warning type adds at most one card and
	// adjusts the how-to-fix area. Then an AUC alert or, failing that, insecure HTTP adds one more
	// card. It runs on every bind, so removeAllViews keeps cards from accumulating, and click
	// listeners are replaced each time.
	private fun showWarnings(accountSecurityLevel: AccountSecurityStatus) {
		requireView().warningContainer.removeAllViews()
		requireView().accountIssuesSolutions.visibility = View.VISIBLE
		requireView().secureAccountContainer.visibility = View.GONE

		// The warning type is captured once and reused by the action button
		val type = accountSecurityLevel.getWarningType()
		when(type) {
			WarningType.PASSWORD_BREACH -> {
				requireView().howToFixContainer.visibility = View.VISIBLE
				requireView().warningContainer.visibility = View.VISIBLE
				requireView().warningContainer.addView(createWarningView(WarningType.PASSWORD_BREACH, accountSecurityLevel))
			}
			WarningType.ACCOUNT_BREACH -> {
				requireView().howToFixContainer.visibility = View.VISIBLE
				requireView().warningContainer.visibility = View.VISIBLE
				// An alert breach uses the alert text and an untinted icon; anything else,
				// including a null breach, uses the warning text.
				val warningType = if (accountSecurityLevel.accountBreach?.isAlert() == true) WarningType.ACCOUNT_BREACH_ALERT else WarningType.ACCOUNT_BREACH_WARNING
				requireView().warningContainer.addView(createWarningView(warningType, accountSecurityLevel))
			}
			WarningType.WEBSITE_BREACH -> {
				requireView().howToFixContainer.visibility = View.VISIBLE
				requireView().warningContainer.visibility = View.VISIBLE

				// Any other source, including null, is shown as the Brarilia website variant.
				if (accountSecurityLevel.websiteBreach?.getSource() == BreachSource.HIBP_BREACHED_WEBSITE) {
					requireView().warningContainer.addView(createWarningView(WarningType.WEBSITE_BREACH_HIBP, accountSecurityLevel))
				} else {
					requireView().warningContainer.addView(createWarningView(WarningType.WEBSITE_BREACH_BRARILIA, accountSecurityLevel))
				}
			}
			WarningType.DEPENDENT_BREACH -> {
				requireView().howToFixContainer.visibility = View.VISIBLE
				requireView().warningContainer.visibility = View.VISIBLE

				// If the dependent breach source matches none of the four checks, no card is
				// added, though the panel is still shown.
				if (accountSecurityLevel.getDependentBreach()?.getSource() == BreachSource.HIBP_BREACHED_USERNAME) {
					requireView().warningContainer.addView(createWarningView(WarningType.DEPENDENT_BREACH_USERNAME, accountSecurityLevel))
				} else if (accountSecurityLevel.getDependentBreach()?.getSource() == BreachSource.HIBP_BREACHED_WEBSITE) {
					requireView().warningContainer.addView(createWarningView(WarningType.DEPENDENT_WEBSITE_HIBP, accountSecurityLevel))
				} else if (accountSecurityLevel.getDependentBreach()?.getSource() == BreachSource.BRARILIA_BREACHED_WEBSITE) {
					requireView().warningContainer.addView(createWarningView(WarningType.DEPENDENT_WEBSITE_BRARILIA, accountSecurityLevel))
				} else if (accountSecurityLevel.getDependentBreach()?.getSource() == BreachSource.AUC) {
					requireView().warningContainer.addView(createWarningView(WarningType.DEPENDENT_AUC, accountSecurityLevel))
				}
			}
			WarningType.OTHER_BREACH -> {
				requireView().howToFixContainer.visibility = View.VISIBLE
				requireView().warningContainer.visibility = View.VISIBLE
				// This case repurposes the screen: delete button shown, password and favorite
				// hidden, and the action button relabelled for the delete flow.
				requireView().deleteButton.visibility = View.VISIBLE
				requireView().otherwiseContainer.visibility = View.GONE
				requireView().tetPassword.visibility = View.GONE
				requireView().ivFavorite.visibility = View.GONE
				requireView().warningContainer.addView(createWarningView(WarningType.OTHER_BREACH, accountSecurityLevel))
				requireView().actionButton.text = getString(R.string.account_call_breach_delete)
				requireView().howToFixMessage.text = getString(R.string.account_call_breach_suggestion)
			}
			else -> {}
		}

		// AUC takes precedence over insecure HTTP, so at most one of these two cards is added. The
		// action button is hidden and the delete button is reused, which onPasswordAction routes
		// to onAucAction.
		if (accountSecurityLevel.aucAlert == true) {
			requireView().warningContainer.visibility = View.VISIBLE
			requireView().howToFixContainer.visibility = View.VISIBLE
			requireView().actionButton.visibility = View.GONE
			requireView().deleteButton.visibility = View.VISIBLE
			requireView().howToFixMessage.text = getString(R.string.auc_how_to)
			requireView().deleteButton.text = getString(R.string.auc_btn)
			requireView().warningContainer.addView(createWarningView(WarningType.AUC_BREACH, accountSecurityLevel))
		} else if (accountSecurityLevel.insecureHttp == true) {
			requireView().warningContainer.visibility = View.VISIBLE
			requireView().warningContainer.addView(createWarningView(WarningType.WEAK_PROTOCOL, accountSecurityLevel))
		}

		// How-to-fix also appears when the score is reduced or a password change for this account
		// is pending.
		if(accountSecurityLevel.hasScoreDeduction || isPasswordEditing(accountSecurityLevel)) {
			requireView().howToFixContainer.visibility = View.VISIBLE
		}

		requireView().ignoreWarnings.isChecked = accountSecurityLevel.isFullyIgnored
		// Marks the current warnings ignored on the status object in memory, then persists through
		// the view model.
		requireView().ignoreWarnings.setOnClickListener {
			accountSecurityLevel.ignoreCurrentWarnings()
			viewModel.ignoreAccount()
		}

		if (isPasswordEditing(accountSecurityLevel)) {
			requireView().tetPassword?.isEnabled = true
		}

		// Uses the type captured above: OTHER_BREACH goes to onOtherBreachAction, every other
		// type, including null, to onChangePasswordAction.
		requireView().actionButton.setOnClickListener {
			onWarningAction(type, accountSecurityLevel)
		}

		requireView().deleteButton.setOnClickListener {
			onPasswordAction(accountSecurityLevel)
		}

		// Toggles favorite on the account object in place and stamps its time. It then swaps the
		// icon and saves through the same ignoreAccount call the ignore switch uses.
		requireView().ivFavorite?.setOnClickListener {
			val account = accountSecurityLevel.account
			account.isFavorite = account.isFavorite.not()
			account.timestamps.isFavorite = account.currentTimestamp
			val drawableRes = if (account.isFavorite) R.drawable.ic_toolbar_favorite else R.drawable.ic_toolbar_favorite_unselected
			requireView().ivFavorite?.setImageDrawable(IconUtils.getDrawable(requireContext(), drawableRes))
			viewModel.ignoreAccount()
		}
	}

	// Fills the read-only credential fields and then picks the panel. A null status returns
	// without touching the view.
	private fun bindAccount(accountSecurityLevel: AccountSecurityStatus?) {
		if (accountSecurityLevel == null) {
			return
		}

		requireView().findViewById<TitledTextView?>(R.id.tetPassword)?.text = accountSecurityLevel.password
		// Disabled on every bind; showWarnings runs afterwards and re-enables it when a password
		// change is pending, so this order matters.
		requireView().tetPassword.isEnabled = false


		// An empty domain hides the website field entirely.
		if (accountSecurityLevel.domain.isNotEmpty()) {
			requireView().findViewById<TitledTextView?>(R.id.tetWebsite)?.text = accountSecurityLevel.domain
			requireView().tetWebsite.isEnabled = false
			requireView().tetWebsite.visibility = View.VISIBLE
		} else {
			requireView().tetWebsite.visibility = View.GONE
		}

		requireView().findViewById<TitledTextView?>(R.id.tetUsername)?.text = accountSecurityLevel.username
		requireView().tetUsername.isEnabled = false

		if (accountSecurityLevel.account.isFavorite) {
			requireView().findViewById<ImageView?>(R.id.ivFavorite)?.setImageDrawable(IconUtils.getDrawable(requireContext(), R.drawable.ic_toolbar_favorite))
		} else {
			requireView().findViewById<ImageView?>(R.id.ivFavorite)?.setImageDrawable(IconUtils.getDrawable(requireContext(), R.drawable.ic_toolbar_favorite_unselected))
		}

		if (accountSecurityLevel.hasAnyWarning()) {
			showWarnings(accountSecurityLevel)
		} else {
			showSecureAccountState()
		}
	}

	// Handles the delete button. With an AUC alert it calls onAucAction; otherwise it passes the
	// other breach's domain and breach id, and does nothing when there is no other breach.
	private fun onPasswordAction(accountSecurityLevel: AccountSecurityStatus) {
		if (accountSecurityLevel.aucAlert == true) {
			listener?.onAucAction()
		} else {
			accountSecurityLevel.getOtherBreach()?.let {
				listener?.onBreachedCredentialAction(it.getDomain(), it.getBreachId())
			}
		}
	}

	// Mixes the types compared against getWarningType in showWarnings with the card variants drawn
	// by createWarningView. ACCOUNT_BREACH, WEBSITE_BREACH and DEPENDENT_BREACH are only ever
	// split into variants.
	enum class WarningType {
		PASSWORD_BREACH,
		ACCOUNT_BREACH_WARNING,
		ACCOUNT_BREACH_ALERT,
		WEBSITE_BREACH_HIBP,
		WEBSITE_BREACH_BRARILIA,
		WEAK_PROTOCOL,
		OTHER_BREACH,
		DEPENDENT_BREACH_USERNAME,
		DEPENDENT_WEBSITE_HIBP,
		DEPENDENT_WEBSITE_BRARILIA,
		DEPENDENT_BREACH,
		DEPENDENT_AUC,
		AUC_BREACH,
		ACCOUNT_BREACH, WEBSITE_BREACH
	}

	// For OTHER_BREACH without an other breach it returns without notifying the listener.
	private fun onWarningAction(
		warningType: WarningType?,
		accountSecurityLevel: AccountSecurityStatus
	) {
		if (warningType == WarningType.OTHER_BREACH) {
			val otherBreach = accountSecurityLevel.getOtherBreach() ?: return
			listener?.onOtherBreachAction(otherBreach.getDomain(), otherBreach.getBreachId())
		} else {
			listener?.onChangePasswordAction()
		}
	}

	// A password change for this account is pending while its record is stored.
	private fun isPasswordEditing(accountSecurityLevel: AccountSecurityStatus): Boolean {
		// Parses the stored change-password record as JSON and compares its account id with this
		// account's key. A missing or unparsable record is treated as a mismatch by the null-safe
		// comparison and gives false.
		return AccountSecurityRecord.fromJson(Gson(), AppPreferences.getStoreChangePassword(requireContext()))?.accountId == accountSecurityLevel.accountKey
	}

	// Shown on the activity's fragment manager, tagged with the dialog's class name.
	private fun showOtherBreachesHelp() {
		val header = getString(R.string.other_breaches)
		val message = getString(R.string.other_breaches_help_menu)
		HelpDialog.newInstance(header, message).show(requireActivity().supportFragmentManager,
			HelpDialog::class.java.simpleName)
	}

	fun setListener(listener: BreachActionListener?) {
		this.listener = listener
	}

	// Implemented by the host to carry out actions; for the breach callbacks, the second argument
	// receives the breach id from getBreachId.
	interface BreachActionListener {
		fun onOtherBreachAction(domain: String?, username: String?)
		fun onChangePasswordAction()
		fun onAucAction()
		fun onBreachedCredentialAction(website: String?, username: String?)
	}

	companion object {
		val TAG = SecurityStatusAccountDetailsFragment::class.java.simpleName
		/**
		 * Stores the account id, which may be null, and the list type, which onPrepareOptionsMenu
		 * reads. onViewCreated takes the account id from the activity intent instead.
		 */
		fun newInstance(accountId: String?, securityStatusCategory: String): SecurityStatusAccountDetailsFragment {
			val args = Bundle()
			args.putString("extra_account_id", accountId)
			args.putString("extra_list_type", securityStatusCategory)
			val fragment = SecurityStatusAccountDetailsFragment()
			fragment.arguments = args
			return fragment
		}
	}

}
