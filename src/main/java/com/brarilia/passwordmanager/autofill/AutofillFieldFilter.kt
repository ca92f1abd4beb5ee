/*
 * Holds the autofill service's helpers. They work out which domains a fill request stands for,
 * either from a browser's web domain or from a verified package's stored domain mappings. They
 * then find matching vault accounts and authenticator entries, and build a locked dataset whose
 * authentication opens an account or OTP picker. saveLastRequest stores the request details in
 * preferences. When a dataset-selection event arrives, handleFillEvents reads them back to stamp
 * the chosen account's last-used time and track the fill, then clears them. getFillCandidates
 * narrows OTP choices in order: the recently selected account's linked entry, then name matches,
 * then domain matches.
 */
package com.brarilia.passwordmanager.autofill

import accountdomain.getHostLabel
import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.content.Context
import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.FillEventHistory
import android.util.Log
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.annotation.VisibleForTesting
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.net.DomainNormalizer
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.activities.AutofillOtpActivity
import com.brarilia.passwordmanager.autofill.forms.Form
import com.brarilia.passwordmanager.autofill.forms.OtpForm
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.ExtensionUtils
import com.brarilia.passwordmanager.utils.PackageFilters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import totp.TotpEntry
import prefs.PrefsUtils
import app.crypto.keystore.KeyStoreManager

@TargetApi(Build.VERSION_CODES.O)
object AutofillFieldFilter {

  private val TAG = AutofillFieldFilter::class.java.simpleName
  const val LOG_TAG = "PwmAutofillService"

  // prefs
  const val LAST_PACKAGE_FILL_REQUEST = "last_package_fill_request"
  const val LAST_ASSOCIATED_WEBSITE_FILL_REQUEST =
      "last_associated_website_fill_request"
  const val LAST_MATCHING_ACCOUNTS_NO = "last_matching_accounts_no"

  const val LAST_FILL_REQUEST_TIMESTAMP = "last_fill_request_ts"

  /**
   * The repositories are looked up once, when the object is first initialized, and the same
   * instances are kept for the object's lifetime.
   */
  private val authenticatorsRepo =
      AppComponentHolder.getSessionComponent().authenticatorsDataRepo
  private val accountsRepo = AppComponentHolder.getSessionComponent().accountsDataRepo
  private val domainMappingRepo = AppComponentHolder.getAppComponent().domainMappingRepo

  /**
   * 60 000 ms; findRecentAccount only returns an account whose last use is strictly newer than
   * this.
   */
  private val RECENT_FILL_WINDOW_MS = TimeUnit.SECONDS.toMillis(60)

  fun handleFillEvents(
      context: Context,
      fillEvents: MutableList<FillEventHistory.Event>?
  ) {

    // Only dataset-selected events that carry an id are handled; a null list handles nothing but
    // still clears the saved request below.
    fillEvents?.forEach { event ->
      if (event.type == FillEventHistory.Event.TYPE_DATASET_SELECTED &&
          event.datasetId != null
      ) {
        val account = event.datasetId?.let { id -> accountsRepo.getAccountById(id) }
        if (account != null) {
          // The saved request timestamp, not the current time, becomes the account's last-used
          // time. An empty value, as left by clearLastRequest, skips the update, tracking and
          // rate-me count.
          getLastFillRequestTimestamp(context).takeIf { it.isNotEmpty() }?.let {
            account.lastUsedTime = it
            accountsRepo.save(account, false)

            trackAutofill(context, account)
            RateMeManager.incrementDelightfulActions()
          }
        }
      }
    }

    // Clearing runs whatever the events held, so a later call with the same events finds an empty
    // timestamp and stamps no account again.
    clearLastRequest(context)
  }

  fun trackAutofill(
      context: Context,
      account: VaultAccount
  ) {
    // These values are the ones saveLastRequest stored for the most recent fill request, or the
    // empty defaults after a clear.
    val packageName = getLastPackageFillRequest(context)
    val domains = getLastAssociatedDomains(context)
    val matchingAccounts = getLastMatchingAccountsCount(context)

    trackAutofillUsed(
        context = context,
        usedDomain = account.domain,
        requestingDomains = domains,
        packageName = packageName,
        subDomain = null,
        matchingAccountsNo = matchingAccounts,
        isPassGenerated = account.isFlagged
    )
  }

  fun clearLastRequest(context: Context) {
    // An empty domain list, empty package, zero count and empty timestamp serve as the "no pending
    // request" state that handleFillEvents checks for.
    saveLastRequest(context, ArrayList<String>(), "", 0, lastUsed = "")
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  fun filterAccountsByDomains(
      domains: List<String>,
      accList: List<VaultAccount>
  ): List<VaultAccount> {
    return ExtensionUtils.partitionByDomains(accList, domains).first.toMutableList()
  }

  fun findAccountsForDomains(domains: List<String>): List<VaultAccount> {
    // A null repository result is treated as having no accounts.
    val accounts = accountsRepo.getAllData()?.toList() ?: listOf()
    return filterAccountsByDomains(domains, accounts)
  }

  fun findAuthenticatorsForDomains(
      domains: List<String>
  ): List<TotpEntry<Authenticator2>> {
    val entries = mutableListOf<TotpEntry<Authenticator2>>()

    // Each requesting domain is reduced to its top private domain; null or empty results are
    // skipped. Its host label is then compared, ignoring case, with each authenticator's service
    // name.
    domains.forEach { domain ->
      DomainNormalizer.getTopPrivateDomain(domain)?.let { requestingHost ->
        if (requestingHost.isEmpty()) return@forEach

        val hostLabel = requestingHost.getHostLabel()

        // Read the current value directly instead of observing
        (authenticatorsRepo.recordsLiveData.value)?.let { allAuthenticators ->
          val results = allAuthenticators.filter {
            hostLabel.equals(it.value.service, ignoreCase = true)
          }

          results.forEach { (_, value) -> entries += TotpEntry(value) }
        }
      }
    }

    return entries
  }

  fun getFillCandidates(
      domains: List<String>,
      fillEvents: List<FillEventHistory.Event>?
  ): List<TotpEntry<Authenticator2>> {
    // The chain stops at the first step that yields anything. Without a recent account, only
    // domain matching is used.
    val recentAccount = findRecentAccount(fillEvents)
    val selectedEntry = mutableListOf<TotpEntry<Authenticator2>>()

    recentAccount?.let {
      findEntryForAccount(it)?.let { entry -> selectedEntry += entry }
    }

    // Fallback to name-based matches when there is no linked entry for the selected account
    if (selectedEntry.isEmpty() && recentAccount != null) {
      selectedEntry.addAll(findEntriesForAccount(recentAccount))
    }

    // Final fallback: domain-based matching
    if (selectedEntry.isEmpty()) {
      selectedEntry.addAll(findAuthenticatorsForDomains(domains))
    }

    return selectedEntry
  }

  fun resolveRequestDomains(
      structure: AssistStructure,
      callback: (List<String>?) -> Unit
  ) {
    // The requesting app is identified by the package of the activity in the structure.
    val requestingPackageName = structure.activityComponent.packageName
    Log.d(LOG_TAG, "Package:$requestingPackageName")

    // Custom browsers need to handled
    if (PackageFilters.isKnownBrowser(requestingPackageName)) {
      val domainFromStructure = structure.findDomainInStructure()
      Log.d(LOG_TAG, "Browser Domain:$domainFromStructure")

      if (domainFromStructure.isNullOrBlank()) {
        callback.invoke(null)
      } else {
        callback.invoke(listOf(domainFromStructure))
      }
      return
    }

    // The pair's first value says whether the package was verified; an unverified package ends the
    // lookup with a null callback.
    val verificationResult = PackageVerifier.resultFromVerifiedPackage(
        PManagerApplication.instance, requestingPackageName)

    if (!verificationResult.first) {
      Log.d(LOG_TAG, "The package name could not be verified: $requestingPackageName")
      callback.invoke(null)
      return
    }

    // The signature hash the package's domain mappings are stored under
    val domainFromPackage = verificationResult.second

    if (domainFromPackage.isNullOrBlank()) {
      callback.invoke(null)
      return
    }

    // The callback is handed on unchanged, so the caller gets its domains from the local mapping
    // lookup for this package and value.
    domainMappingRepo.findDomainMappingsInLocalDb(
        requestingPackageName,
        domainFromPackage,
        callback
    )
  }

  /**
   * Windows are searched in order, and the first one with a non-blank web domain wins. That domain
   * is returned as its top private domain, which can itself be null.
   */
  private fun AssistStructure.findDomainInStructure(): String? {
    var domain: String? = null
    for (i in 0 until windowNodeCount) {
      val windowNode = getWindowNodeAt(i).rootViewNode
      domain = findWebDomain(windowNode)
      if (!domain.isNullOrBlank()) break
    }

    return if (domain.isNullOrBlank()) {
      val packageName = activityComponent.packageName
      Log.d(TAG, "Could not retrieve domain from website $packageName")
      null
    } else {
      DomainNormalizer.getTopPrivateDomain(domain)
    }
  }

  /**
   * The node's own domain is checked before its children. Children are searched depth-first, and
   * the first match in child order is returned.
   */
  private fun findWebDomain(node: AssistStructure.ViewNode): String? {
    node.webDomain?.takeIf { it.isNotBlank() }?.let { return node.webDomain }
    return (0 until node.childCount).mapNotNull { index ->
      findWebDomain(node.getChildAt(index))?.takeIf { it.isNotBlank() }
    }.firstOrNull()
  }

  /**
   * Example: "•••a" counts bullets at indices 0..2, giving 3, which is at least 50 percentOf 4 =
   * 2.0, so it is masked. An empty string counts 0 against 0.0 and is also reported as masked.
   */
  fun isMaskedPassword(password: String): Boolean {
    // The last character is left out of the count
    val maskedChars = (0 until password.length - 1).count { i ->
      '\u2022' == password[i]
    }
    return maskedChars >= 50 percentOf password.length
  }

  fun hasWebDomain(viewNode: AssistStructure.ViewNode): Boolean =
      !viewNode.webDomain.isNullOrEmpty()

  fun isSupportedHint(hint: String?): Boolean = isKnownAutofillHint(hint)

  /** Nodes the app marked as not important for autofill are left out of type inference. */
  fun isExcludedNode(viewNode: AssistStructure.ViewNode): Boolean =
      viewNode.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO ||
          viewNode.importantForAutofill == View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS

  /**
   * Hints must equal one of these View constants exactly; null and any other spelling give false.
   */
  private fun isKnownAutofillHint(hint: String?): Boolean =
      when (hint) {
        View.AUTOFILL_HINT_USERNAME,
        View.AUTOFILL_HINT_PASSWORD,
        View.AUTOFILL_HINT_EMAIL_ADDRESS,
        View.AUTOFILL_HINT_PHONE,
        View.AUTOFILL_HINT_NAME,
        View.AUTOFILL_HINT_POSTAL_ADDRESS,
        View.AUTOFILL_HINT_POSTAL_CODE,
        View.AUTOFILL_HINT_CREDIT_CARD_NUMBER,
        View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
        View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
        View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH,
        View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR,
        View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY -> true
        else -> false
      }

  /**
   * Dividing by 100.0 keeps the fraction, so 50 percentOf 7 gives 3.5, not 3.
   */
  private infix fun Int.percentOf(total: Int): Double = this * total / 100.0

  fun findRecentAccount(
      fillEvents: List<FillEventHistory.Event>?
  ): VaultAccount? {
    if (fillEvents == null) return null

    // Use the first selected dataset whose account was used within the recent fill window
    for (event in fillEvents) {
      if (event.type == FillEventHistory.Event.TYPE_DATASET_SELECTED &&
          event.datasetId != null) {
        val dataSetId = event.datasetId
        val account = if (dataSetId != null) {
          accountsRepo.getAccountById(dataSetId)
        } else null

        if (account != null) {
          // A missing or unparseable last-used time makes parseDate's result null, and that
          // account is skipped. A time in the future gives a negative difference and passes the
          // window check.
          val lastUsed = DateHelper.parseDate(account.lastUsedTime)?.time
          val nowMs = System.currentTimeMillis()

          if (lastUsed != null && (nowMs - lastUsed) < RECENT_FILL_WINDOW_MS) {
            return account
          }
        }
      }
    }
    return null
  }

  private fun findEntryForAccount(account: VaultAccount): TotpEntry<Authenticator2>? {
    return authenticatorsRepo.getAuthenticatorForAccount(account.accountId)
        ?.let { auth -> TotpEntry(auth, account) }
  }

  private fun findEntriesForAccount(account: VaultAccount): List<TotpEntry<Authenticator2>> {
    val entries = mutableListOf<TotpEntry<Authenticator2>>()

    // The service name to search for is the host label of the account's normalized domain. It
    // falls back to the account label when there is no domain or the domain does not normalize.
    val accountLabel = account.domain?.let { domain ->
      DomainNormalizer.getTopPrivateDomain(domain)?.getHostLabel()
    }
        ?: account.label

    // A null lookup result leaves the list empty.
    authenticatorsRepo.findByNameAndUser(
        service = accountLabel,
        userIdentifier = account.secondaryKey
    )?.let {
      entries.addAll(it.map { TotpEntry(it) })
    }

    return entries
  }

  fun buildDataset(
      context: Context,
      autofillIds: List<AutofillId>,
      requestingDomains: List<String>,
      requestingPackageName: String,
      matchingAccountsCount: Int,
      form: Form
  ): Dataset {
    // The presentation for the datasets.
    val packageName: String = PManagerApplication.instance.packageName
    val presentation =
        RemoteViews(packageName, R.layout.autofill_select_account)

    val datasetBuilder = Dataset.Builder(presentation)
    // Every target field gets a placeholder empty text value, since Android's Dataset.build needs
    // at least one value set.
    autofillIds.forEach { autofillId ->
      datasetBuilder.setValue(autofillId, AutofillValue.forText(""))
    }

    // Without a keystore key, no authentication is attached, and the dataset carries only the
    // empty placeholder values.
    KeyStoreManager.getKey()?.let { encryptionKey ->
      val intentSender =
          if (form is OtpForm) {
            AutofillOtpActivity.buildIntentSender(
                context,
                requestingDomains = requestingDomains,
                requestingPackageName = requestingPackageName,
                matchingAccountsNo = matchingAccountsCount,
                key = encryptionKey)
          } else {
            AutofillAccountsActivity.createIntentSender(
                context,
                encryptionKey = encryptionKey,
                requestingDomains = requestingDomains,
                requestingPackageName = requestingPackageName,
                matchingAccountsNo = matchingAccountsCount,
                requestingSubdomain = null)
          }
      datasetBuilder.setAuthentication(intentSender)
    }

    return datasetBuilder.build()
  }

  /**
   * The subclass captures the generic List<String> type so Gson can deserialize the stored domain
   * list.
   */
  class DomainListTypeToken : TypeToken<List<String>?>()

  /**
   * By default the current GMT timestamp is stored; clearLastRequest overrides it with an empty
   * string.
   */
  fun saveLastRequest(
      context: Context,
      requestingDomains: List<String>,
      requestingPackageName: String,
      matchingAccountsCount: Int,
      lastUsed: String = DateHelper.currentTimestampGmt()
  ) {
    /**
     * The domain list is stored as JSON and read back through DomainListTypeToken in
     * getLastAssociatedDomains.
     */
    PrefsUtils.putString(
        context,
        LAST_ASSOCIATED_WEBSITE_FILL_REQUEST,
        Gson().toJson(requestingDomains))
    PrefsUtils.putString(
        context,
        LAST_PACKAGE_FILL_REQUEST,
        requestingPackageName)
    PrefsUtils.putInt(context,LAST_MATCHING_ACCOUNTS_NO, matchingAccountsCount)
    PrefsUtils.putString(context, LAST_FILL_REQUEST_TIMESTAMP, lastUsed)
  }

  private fun getLastFillRequestTimestamp(context: Context): String {
    return PrefsUtils.getString(context, LAST_FILL_REQUEST_TIMESTAMP, "")
  }

  private fun getLastAssociatedDomains(context: Context): List<String> {
    val websitesString = PrefsUtils.getString(context,
        LAST_ASSOCIATED_WEBSITE_FILL_REQUEST, "")
    val type: Type = DomainListTypeToken().type
    var domains: List<String>?
    domains = try {
      Gson().fromJson(websitesString, type)
    } catch (ex: Exception) {
      null
    }
    if (domains == null) domains = ArrayList()
    return domains
  }

  private fun getLastPackageFillRequest(context: Context): String {
    return PrefsUtils.getString(context, LAST_PACKAGE_FILL_REQUEST, "")
  }

  private fun getLastMatchingAccountsCount(context: Context): Int {
    // Zero is returned when no count has been saved.
    return PrefsUtils.getInt(context, LAST_MATCHING_ACCOUNTS_NO, 0)
  }
}
