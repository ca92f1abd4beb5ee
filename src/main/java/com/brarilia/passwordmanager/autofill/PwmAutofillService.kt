/*
 * Answers Android autofill fill and save requests from the account vault. onFillRequest drops
 * requests when setup or login is incomplete, for system packages and for some browsers, then
 * parses the newest fill context. Browsers whose page yields forms per domain go through
 * buildMultiDomainResponse, and everything else goes through handleSingleFormFlow and
 * buildFillResponse. Both paths read the same vault gate (vault open and no lock tag); while it is
 * closed and matches exist, they return an authentication response that launches the lock screen
 * instead of real datasets. onSaveRequest pulls the password, email and username from a login form
 * and stores a new account unless an identical one is already listed for the detected domains.
 */
package com.brarilia.passwordmanager.autofill

import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.os.Build
import android.os.CancellationSignal
import android.util.Patterns
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillEventHistory
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import app.account.VaultAccount
import app.di.AppComponentHolder
import app.rateme.RateMeManager
import app.sort.KeyComparator
import crash.CrashReporter
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.autofill.forms.Form
import com.brarilia.passwordmanager.autofill.forms.LoginForm
import com.brarilia.passwordmanager.autofill.forms.OtpForm
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.PackageFilters
import java.util.Collections

/**
 * Autofill service for the Android Autofill Framework.
 *
 * - Parses the AssistStructure with [AssistStructureParser]
 * - Matches vault entries through [AutofillFieldFilter]
 * - Requires authentication through the lock screen when the vault gate applies
 * - Saves new credentials and tracks autofill events
 */
@TargetApi(Build.VERSION_CODES.P)
class PwmAutofillService : AutofillService() {

    companion object {
        private val TAG = "PwmAutofillService"
    }

    /**
     * Read once when the service object is built; onSaveRequest saves through it, while
     * onFillRequest asks the session component again when loading data.
     */
    val accountsRepo: AccountsDataRepo = AppComponentHolder.getSessionComponent().accountsDataRepo

    // ── Public orchestration ─────────────────────────────────────────────────

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        fillCallback: FillCallback
    ) {
        // Replying with a null response tells the framework there is nothing to offer, so no
        // autofill UI appears until setup and login are done.
        if (!AppPreferences.isSetupComplete(this) || !AppPreferences.isUserLoggedInAtOe(this)) {
            fillCallback.onSuccess(null)
            logMessage("PWM setup is not complete")
            return
        }

        // Past fill events are passed on before any filtering below, so they are handled even for
        // requests that end with no response.
        AutofillFieldFilter.handleFillEvents(this, fillEventHistory?.events)

        val lastFillContext = fillEventHistory?.toString()
        logMessage("event history: $lastFillContext")

        // The last fill context holds the screen that triggered this request; earlier contexts
        // come from previous requests in the same session.
        val currentStructure = request.fillContexts[request.fillContexts.size - 1].structure
        if (currentStructure == null ||
            PackageFilters.isSystemPackage(currentStructure.activityComponent.packageName)
        ) {
            logMessage("Ignored package: = ${currentStructure?.activityComponent?.packageName}")
            fillCallback.onSuccess(null)
            return
        }

        val currentPackage = currentStructure.activityComponent.packageName
        // A package that isKnownBrowser accepts but isBrowserPackage rejects gets no autofill at
        // all.
        if (PackageFilters.isKnownBrowser(currentPackage) && !PackageFilters.isBrowserPackage(currentPackage)) {
            fillCallback.onSuccess(null)
            return
        }

        // Nothing to do on cancellation
        cancellationSignal.setOnCancelListener { }

        // Ensure data is loaded
        AppComponentHolder.getSessionComponent().accountsDataRepo.loadDataIfEmpty()

        // One parser serves both the multi-domain and single-form paths, so the structure is
        // parsed from the same source either way.
        val parser = AssistStructureParser(currentStructure)

        // Browser with multiple forms → per-node domain matching
        if (PackageFilters.isKnownBrowser(currentPackage)) {
            // An empty map means no per-domain forms were found; control then falls through to the
            // single-form flow below, which browsers also use.
            val domainToFormMap = parser.buildFormsByDomain()

            if (domainToFormMap.isNotEmpty()) {
                logMessage("Browser: found forms for domains: ${domainToFormMap.keys}")
                buildMultiDomainResponse(
                    fillCallback, domainToFormMap, currentPackage,
                    eventHistory = fillEventHistory?.events
                )
                return
            }
        }

        // Single-domain flow (standard apps or fallback)
        handleSingleFormFlow(parser, currentStructure, fillCallback)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // As in onFillRequest, only the newest fill context is parsed for the values to save.
        val fillContext = request.fillContexts[request.fillContexts.size - 1]
        val parser = AssistStructureParser(fillContext)

        // All save work runs inside this domain callback; with no detected domain the request is
        // acknowledged and nothing is stored.
        AutofillFieldFilter.resolveRequestDomains(fillContext.structure) { detectedDomains ->
            if (detectedDomains.isNullOrEmpty()) {
                callback.onSuccess()
                return@resolveRequestDomains
            }

            val formFields = parser.buildForm()
            // These accounts serve both the duplicate check before saving and the existing-count
            // value sent to tracking.
            val existingAccounts = AutofillFieldFilter.findAccountsForDomains(detectedDomains)

            // Only login forms are saved; an OTP form or a null form is acknowledged without
            // storing anything.
            val savedForm = formFields as? LoginForm ?: run {
                callback.onSuccess()
                return@resolveRequestDomains
            }

            var username: String? = null
            var emailOrUsername: String? = null
            var password: String? = null

            // Field type flags: 1 password, 0x10 email, 8 username
            for (nodeFieldData in savedForm.saveFields) {
                // The branches are checked in order, so a field flagged both password and email
                // (0x11) counts only as a password. A later field of the same kind overwrites an
                // earlier value.
                when {
                    (nodeFieldData.typeFlags and 1) != 0 -> {
                        password = nodeFieldData.text.toString()
                        // A masked password is dropped with a toast, but the username and email
                        // can still be saved without it.
                        if (AutofillFieldFilter.isMaskedPassword(password)) {
                            Toast.makeText(this, R.string.autofill_no_restricted_passwords_saved, Toast.LENGTH_SHORT).show()
                            password = null
                        }
                    }
                    (nodeFieldData.typeFlags and 0x10) != 0 -> {
                        emailOrUsername = nodeFieldData.text.toString()
                        if (emailOrUsername.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailOrUsername).matches()) {
                            username = emailOrUsername
                            emailOrUsername = null
                        }
                    }
                    (nodeFieldData.typeFlags and 8) != 0 -> {
                        username = nodeFieldData.text.toString()
                    }
                }
            }

            // Validate values
            if (password != null && password.contains("\n")) {
                trackInvalidPassword(detectedDomains, fillContext.structure.activityComponent.packageName)
                callback.onSuccess()
                return@resolveRequestDomains
            }
            if ((emailOrUsername != null && emailOrUsername.contains("\n")) ||
                (username != null && username.contains("\n"))
            ) {
                trackInvalidUsername(detectedDomains, fillContext.structure.activityComponent.packageName)
                callback.onSuccess()
                return@resolveRequestDomains
            }

            // Nothing is saved when all three values are null or empty, for example when the only
            // password was masked and the other fields were blank.
            if (emailOrUsername.isNullOrEmpty() &&
                password.isNullOrEmpty() &&
                username.isNullOrEmpty()
            ) {
                callback.onSuccess()
                return@resolveRequestDomains
            }

            // Saving needs the vault open; otherwise the miss is recorded as a non-fatal exception
            // and the request is still acknowledged.
            if (!VaultHelper.isVaultOpen()) {
                CrashReporter.getInstance().recordException(
                    RuntimeException("Could not fetch the decryption key for form saving")
                )
                callback.onSuccess()
                return@resolveRequestDomains
            }

            // The account takes the first detected domain even when several were resolved.
            val newAccount = VaultAccount(
                null,
                detectedDomains[0],
                null,
                username,
                emailOrUsername,
                password
            )

            // The duplicate check compares only email, username and password, since
            // existingAccounts is already limited to the detected domains.
            if (!containsCredential(existingAccounts, newAccount)) {
                newAccount.setCreatedAt(DateHelper.currentTimestampGmt())
                newAccount.setPushed(true)
                accountsRepo.save(newAccount, false)
                Tracking.trackCredentialsSaved(
                    Tracking.OccurrenceContext.APP, false, 0,
                    true, existingAccounts.size, newAccount.domain, false
                )
                RateMeManager.incrementDelightfulActions()
            }

            // The framework is answered with success whether the account was new, a duplicate, or
            // otherwise skipped by the checks above.
            callback.onSuccess()
        }
    }

    // ── Internal orchestration (keeps domain logic in AutofillFieldFilter) ──

    /** Returns true if [credential] already exists in the vault list. */
    private fun containsCredential(accounts: List<VaultAccount>, credential: VaultAccount): Boolean {
        // Matching uses Kotlin equality on nullable strings, so null equals null: an existing
        // entry with email null, username "bob", password "x" matches a new one with those same
        // values.
        for (existing in accounts) {
            if (existing.email == credential.email &&
                existing.username == credential.username &&
                existing.password == credential.password
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Parses a single form from the structure and, once the domains are detected,
     * builds and delivers its FillResponse.
     */
    private fun handleSingleFormFlow(
        parser: AssistStructureParser,
        structure: AssistStructure,
        callback: FillCallback
    ) {
        // A null form means the parser found nothing fillable, so the domain lookup is skipped
        // entirely.
        val formData = parser.buildForm()
        if (formData != null) {
            AutofillFieldFilter.resolveRequestDomains(structure) { detectedDomains ->
                logMessage("Detected domains: $detectedDomains")
                if (!detectedDomains.isNullOrEmpty()) {
                    buildFillResponse(
                        callback,
                        formData,
                        detectedDomains,
                        structure.activityComponent.packageName,
                        fillEventHistory?.events
                    )
                } else {
                    // runCatching keeps an exception from onSuccess inside the callback from
                    // escaping the domain lookup.
                    runCatching { callback.onSuccess(null) }
                    logMessage("Domain could not be verified or is empty")
                }
            }
        } else {
            callback.onSuccess(null)
            logMessage("No forms found")
        }
    }

    /**
     * Builds the FillResponse for a single [Form], adding credential and/or OTP
     * datasets and applying the authentication gate.
     */
    private fun buildFillResponse(
        callback: FillCallback,
        formData: Form,
        detectedDomains: List<String>,
        packageName: String,
        eventHistory: List<FillEventHistory.Event>?
    ) {
        val responseBuilder = FillResponse.Builder()
        val isBrowser = PackageFilters.isKnownBrowser(packageName)

        // Vault gate — hoisted once; matching is delegated to AutofillFieldFilter.
        val isVaultOpen = VaultHelper.isVaultOpen()
        // The vault counts as unlocked only when it is open and LockUtils.hasTag() is false; in
        // every other case shouldApplyPrime is set and the dataset helpers only count matches.
        val isVaultUnlocked = isVaultOpen && !LockUtils.hasTag()
        val shouldApplyPrime = !isVaultUnlocked

        // Fill ids are the fields to put values into, and save ids are the fields SaveInfo
        // watches; each list is a fresh copy.
        val autofillIds = getAutofillIds(formData, true)
        val saveIds = getAutofillIds(formData, false)

        // With neither fill nor save ids there is nothing to fill or to save, so no response is
        // given.
        if (autofillIds.isEmpty() && saveIds.isEmpty()) {
            callback.onSuccess(null)
            logMessage("No autofillIds found")
            return
        }

        // Add datasets and get count
        var numberOfDataSets = 0
        // A form that is neither a LoginForm nor an OtpForm adds no datasets and leaves the count
        // at 0.
        when (formData) {
            is LoginForm -> {
                numberOfDataSets = addCredentialDatasets(
                    responseBuilder, formData, detectedDomains, shouldApplyPrime
                )
            }
            is OtpForm -> {
                numberOfDataSets = addOtpDatasets(
                    responseBuilder, formData, detectedDomains, shouldApplyPrime, eventHistory
                )
            }
        }

        // Authentication response or list dataset
        if (autofillIds.isNotEmpty()) {
            // When locked with at least one match, the authentication response replaces
            // everything, including SaveInfo. For example, one match gives a single authenticated
            // dataset and three matches give a response-wide authentication. When locked with zero
            // matches, control falls through to the list dataset with a count of 0.
            if (shouldApplyPrime && numberOfDataSets > 0) {
                val authResponse = buildAuthResponse(
                    autofillIds,
                    numberOfDataSets == 1 // singleMatch
                )
                runCatching { callback.onSuccess(authResponse) }
                return
            }

            // The list dataset is added after the individual account datasets, and saveLastRequest
            // records the domains, package and match count for later use.
            val dataSet = AutofillFieldFilter.buildDataset(
                this, autofillIds, detectedDomains, packageName, numberOfDataSets, formData
            )
            responseBuilder.addDataset(dataSet)
            AutofillFieldFilter.saveLastRequest(this, detectedDomains, packageName, numberOfDataSets)
        } else {
            logMessage("No fields to fill")
        }

        // Save info
        if (!isBrowser && saveIds.isNotEmpty()) {
            // SaveInfo is built only for apps that are not known browsers, and only when the form
            // reports save ids. The required ids passed are the save ids.
            val saveInfoBuilder = SaveInfo.Builder(formData.saveMask, saveIds.toTypedArray())
            // With this flag the framework can offer to save once every tracked view has gone
            // invisible, for example when the login screen closes.
            saveInfoBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            val triggerView = formData.submitButton
            if (triggerView != null) {
                val triggerId = triggerView.autofillId
                // Setting the submit button as the trigger lets a tap on it start the save prompt.
                if (triggerId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    saveInfoBuilder.setTriggerId(triggerId)
                    val textViewText = formData.submitButton?.viewNode?.text
                    logMessage("trigger text: $textViewText")
                }
            }
            responseBuilder.setSaveInfo(saveInfoBuilder.build())
        }

        // A failure while building or delivering the response goes to logMessage, which discards
        // it.
        runCatching { callback.onSuccess(responseBuilder.build()) }
            .onFailure { logMessage(it.toString()) }
    }

    /**
     * Adds login credential datasets for [formData], matched through
     * [AutofillFieldFilter]. When [shouldApplyPrime] is set, the matches are only counted.
     *
     * @return the number of matching accounts.
     */
    private fun addCredentialDatasets(
        responseBuilder: FillResponse.Builder,
        formData: LoginForm,
        detectedDomains: List<String>,
        shouldApplyPrime: Boolean
    ): Int {
        // The match count is returned before sorting when locked, so no account data goes into the
        // response while authentication is pending.
        val accountsToUse = AutofillFieldFilter.findAccountsForDomains(detectedDomains)

        if (shouldApplyPrime) {
            return accountsToUse.size
        }

        // Collections.sort changes accountsToUse in place.
        Collections.sort(accountsToUse, KeyComparator())

        for (account in accountsToUse) {
            val dataset = formData.buildDataset(account)
            // buildDataset can return null for an account, so the returned count can exceed the
            // number of datasets actually added.
            if (dataset != null) {
                responseBuilder.addDataset(dataset)
            }
        }

        return accountsToUse.size
    }

    /**
     * Adds OTP datasets for [formData], matched through [AutofillFieldFilter].
     * When [shouldApplyPrime] is set, the matches are only counted.
     *
     * @return the number of matching entries.
     */
    private fun addOtpDatasets(
        responseBuilder: FillResponse.Builder,
        formData: OtpForm,
        detectedDomains: List<String>,
        shouldApplyPrime: Boolean,
        eventHistory: List<FillEventHistory.Event>?
    ): Int {
        // Unlike the credential path, the candidates here also depend on the past fill events.
        val entriesToUse = AutofillFieldFilter.getFillCandidates(detectedDomains, eventHistory)

        if (shouldApplyPrime) {
            return entriesToUse.size
        }

        Collections.sort(entriesToUse, KeyComparator())

        for (entry in entriesToUse) {
            val dataset = formData.buildOtpDataset(entry)
            if (dataset != null) {
                responseBuilder.addDataset(dataset)
            }
        }

        return entriesToUse.size
    }

    /**
     * Builds a combined multi-domain FillResponse for browsers whose page holds
     * forms for several domains.
     *
     * Delegates dataset building to [addCredentialDatasets] / [addOtpDatasets]
     * (via AutofillFieldFilter) — the same path used by the single-form flow.
     */
    private fun buildMultiDomainResponse(
        callback: FillCallback,
        domainToFormMap: Map<String, Form>,
        packageName: String,
        eventHistory: List<FillEventHistory.Event>?
    ) {
        // Each domain's form is matched only against its own domain, so accounts for one domain
        // never fill another domain's fields on the same page.
        logMessage("setMultiDomainFillResponse: domains=${domainToFormMap.keys}")
        val responseBuilder = FillResponse.Builder()

        // Vault gate — hoisted once; matching is delegated to AutofillFieldFilter.
        val isVaultOpen = VaultHelper.isVaultOpen()
        val isVaultUnlocked = isVaultOpen && !LockUtils.hasTag()
        val shouldApplyPrime = !isVaultUnlocked

        // Collect all autofillIds across all forms
        val allAutofillIds = ArrayList<AutofillId>()
        var totalDatasetCount = 0
        // Forms without fill ids are skipped entirely. Every other form gets its own datasets plus
        // a list dataset, and the list dataset is added even when its count is 0.
        for ((domain, formData) in domainToFormMap) {
            val ids = getAutofillIds(formData, true)
            if (ids.isNotEmpty()) {
                allAutofillIds.addAll(ids)

                // Build datasets for this specific form
                val perFormDomains = listOf(domain)
                var count = 0
                when (formData) {
                    is LoginForm -> {
                        count = addCredentialDatasets(
                            responseBuilder, formData, perFormDomains, shouldApplyPrime
                        )
                        totalDatasetCount += count
                    }
                    is OtpForm -> {
                        count = addOtpDatasets(
                            responseBuilder, formData, perFormDomains, shouldApplyPrime, eventHistory
                        )
                        totalDatasetCount += count
                    }
                }

                // List dataset for this form
                responseBuilder.addDataset(
                    AutofillFieldFilter.buildDataset(
                        this, ids, perFormDomains, packageName, count, formData
                    )
                )
            }
        }

        // This checks the ids collected across all forms, so it is reached when every form lacked
        // fill ids.
        if (allAutofillIds.isEmpty()) {
            callback.onSuccess(null)
            logMessage("No autofillIds found")
            return
        }

        // The single-match choice uses the total across forms: with two domains holding 1 and 0
        // matches, the total of 1 puts one authenticated dataset on the ids of both forms. The
        // datasets already built are then discarded.
        if (shouldApplyPrime && totalDatasetCount > 0) {
            val authResponse = buildAuthResponse(
                allAutofillIds,
                totalDatasetCount == 1
            )
            runCatching { callback.onSuccess(authResponse) }
            return
        }

        // Tracking
        AutofillFieldFilter.saveLastRequest(
            this,
            domainToFormMap.keys.toList(),
            packageName,
            totalDatasetCount
        )

        // This is reached only when the vault is unlocked or no form had matches. saveLastRequest
        // above records every domain key, including those whose forms had no fill ids.
        runCatching { callback.onSuccess(responseBuilder.build()) }
            .onFailure { logMessage(it.toString()) }
    }

    /**
     * Returns a copy of the form's fill ids, or of its save ids when
     * [includeHaveValue] is false. Used by both single-domain and multi-domain paths.
     */
    private fun getAutofillIds(formData: Form, includeHaveValue: Boolean): List<AutofillId> {
        // A new list is returned, so callers such as the multi-domain path can append it to their
        // own lists without touching the form's lists.
        val autofillIds = ArrayList<AutofillId>()
        if (includeHaveValue) {
            autofillIds.addAll(formData.fillIds)
        } else {
            autofillIds.addAll(formData.saveIds)
        }
        return autofillIds
    }

    private fun buildAuthResponse(
        autofillIds: List<AutofillId>,
        singleMatch: Boolean
    ): FillResponse {
        // packageName here is the service's own package, which owns the button layout, not the
        // package of the app being filled.
        val presentation = RemoteViews(packageName, R.layout.pm_fill_button_item)
        val sender = LockScreenActivity.createFillIntentSender(this, singleMatch)
        val builder = FillResponse.Builder()

        // With one match, a single dataset sets an empty text value on each id and holds the
        // authentication. With more matches, authentication is attached to the whole response over
        // all the ids, using the same presentation.
        return if (singleMatch) {
            // Only one account/field available. It requires authentication to fill
            // actual data, so the dataset only carries placeholder text.
            val datasetBuilder = Dataset.Builder()
            for (autofillId in autofillIds) {
                datasetBuilder.setValue(autofillId, AutofillValue.forText(""), presentation)
            }

            // Authentication will be done once for a single dataset
            datasetBuilder.setAuthentication(sender)

            builder.addDataset(datasetBuilder.build()).build()
        } else {
            // Authentication for the whole response
            builder.setAuthentication(autofillIds.toTypedArray(), sender, presentation)
                .build()
        }
    }

    /** Log hook; does nothing. */
    private fun logMessage(message: String) {
    }
}
