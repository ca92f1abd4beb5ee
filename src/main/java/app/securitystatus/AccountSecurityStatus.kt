/*
 * Wraps one VaultAccount and works out its security warnings and a score that starts at 100 and
 * never drops below 0. Password strength and the insecure login URL are known at construction. The
 * check methods and setters add reuse, breach and AUC results, and each setter except
 * setOtherBreach reruns recalculateScore. The ignore flags and lists start as copies of
 * account.data; ignoreCurrentWarnings toggles them, resetIgnores clears them and saveIgnores
 * writes them back through the account's setters. Most is-ignored checks read account.data
 * directly, while isWebsiteBreachIgnored reads the local lists.
 */
package app.securitystatus

import android.webkit.URLUtil

import app.account.VaultAccount
import app.breach.model.WebsiteBreachModel
import app.breach2.UsernameBreach
import app.password.AppInitializer
import app.sort.SortKeyed

import com.brarilia.passwordmanager.database.room.entities.BreachSource
import com.brarilia.passwordmanager.securityStatus.fragments.SecurityStatusAccountDetailsFragment
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking
import com.brarilia.passwordmanager.securityStatus.util.SecurityStatusScore
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength

import org.json.JSONObject

import java.util.Date

class AccountSecurityStatus(val account: VaultAccount) : SortKeyed {

    val accountKey: String = account.accountId
    val domain: String = account.domain
    val accountName: String = account.key
    val username: String = account.secondaryKey
    val password: String = account.password
    /**
     * A flagged account never takes the noEndingActions path in createBreach, so a breach dated
     * before its reference date is dropped.
     */
    private val isManaged: Boolean = account.isFlagged
    /**
     * Parsed password timestamp; createBreach uses it as the reference date and falls back to
     * lastUpdated when it is null.
     */
    private val firstSeen: Date? =
        DateHelper.parseDate(account.timestamps.password)
    private val lastUpdated: Date? = DateHelper.parseDate(account.creationDate)
    /**
     * The ignore fields below are working copies of account.data. ignoreCurrentWarnings,
     * resetIgnores and the check methods change them, and only saveIgnores persists them.
     */
    private var ignoreInsecureProtocol: Boolean = account.data.ignoreInsecureProtocol.value
    /**
     * Null means strength is not ignored; otherwise it holds a stored strength level, as set in
     * ignoreCurrentWarnings.
     */
    private var ignorePasswordStrength: Int? =
        account.data.ignorePasswordStrength.value
    private var ignoreReused: Boolean = account.data.ignoreReused.value
    private var ignoreAuc: Boolean = account.data.ignoreAUC.value
    private val ignoredBrariliaWebsiteIds: MutableList<Int> =
        account.data.ignoreBrariliaBreachedWebsite.value.toMutableList()
    private val ignoredHibpWebsites: MutableList<String> =
        account.data.ignoreHibpBreachedWebsite.value.toMutableList()
    /**
     * Holds the ignored breached password itself, which checkBreachedPassword compares with the
     * current password.
     */
    private var ignoredHibpPassword: String = account.data.ignoreHibpBreachedPassword.value
    private val ignoredHibpAccounts: MutableList<String> =
        account.data.ignoreHibpBreachedAccount.value.toMutableList()
    private val ignoredDependentWarnings: MutableList<String> =
        account.data.ignoreDependentWarnings.value.toMutableList()
    /**
     * Null for an empty password, and then neither isPasswordWeak nor recalculateScore counts a
     * strength warning.
     */
    val passwordStrength: PasswordStrength? =
        if (password.isNotEmpty()) AppInitializer.getPasswordStrength(password) else null
    /**
     * True when loginUrl is set and URLUtil.isHttpsUrl rejects it, so a plain http login URL is
     * flagged and an empty field gives false.
     */
    var insecureHttp: Boolean? =
        if (account.loginUrl.isNotEmpty()) !URLUtil.isHttpsUrl(account.loginUrl) else false
        private set
    /**
     * Only recalculateScore sets this, and it clamps the value at 0.
     */
    var score: Int = 100
        private set

    var accountBreach: BreachRecord? = null
        private set
    var websiteBreach: BreachRecord? = null
        private set
    private var passwordBreach: BreachRecord? = null
    private var dependentBreach: BreachRecord? = null
    private var otherBreach: BreachRecord? = null

    /**
     * Null until checkReusedPassword or setReused runs; only true counts as a warning, so null and
     * false behave alike.
     */
    var reused: Boolean? = null
        private set
    private var auc: Boolean? = null

    /**
     * Runs after every property initialiser above, which recalculateScore reads. At this point
     * only password strength and insecureHttp can deduct, since no breach, reuse or AUC result has
     * been set yet.
     */
    init {
        recalculateScore()
    }

    /**
     * Priority is password, account, website, dependent, then other breach. primaryBreach uses
     * the same order without otherBreach.
     */
    fun getWarningType(): SecurityStatusAccountDetailsFragment.WarningType? {
        return when {
            passwordBreach != null -> SecurityStatusAccountDetailsFragment.WarningType.PASSWORD_BREACH
            accountBreach != null -> SecurityStatusAccountDetailsFragment.WarningType.ACCOUNT_BREACH
            websiteBreach != null -> SecurityStatusAccountDetailsFragment.WarningType.WEBSITE_BREACH
            dependentBreach != null -> SecurityStatusAccountDetailsFragment.WarningType.DEPENDENT_BREACH
            otherBreach != null -> SecurityStatusAccountDetailsFragment.WarningType.OTHER_BREACH
            else -> null
        }
    }

    /**
     * MEDIUM and any level at or below it count as weak; a null strength from an empty password
     * never does.
     */
    val isPasswordWeak: Boolean
        get() = passwordStrength != null && passwordStrength.level <= PasswordStrength.MEDIUM.level

    /**
     * Reads account.data rather than ignoredHibpAccounts, so local additions that are not yet in
     * account.data do not count.
     */
    fun isUsernameBreachIgnored(username: String): Boolean {
        return account.data.ignoreHibpBreachedAccount.value.contains(username)
    }

    val aucAlert: Boolean?
        get() = auc

    fun isAucIgnored(): Boolean {
        return account.data.ignoreAUC.value
    }

    /**
     * Brarilia ids must parse as Int. An unknown source throws instead of returning false.
     */
    fun isBreachIgnored(breach: WebsiteBreachModel): Boolean {
        return when (breach.source) {
            BreachSource.BRARILIA_BREACHED_WEBSITE.source -> {
                val breachId = breach.breachId.toIntOrNull()
                    ?: throw RuntimeException("Brarilia breach does not have an Integer id")
                breachId in account.data.ignoreBrariliaBreachedWebsite.value
            }

            BreachSource.HIBP_BREACHED_WEBSITE.source -> {
                breach.breachId in account.data.ignoreHibpBreachedWebsite.value
            }

            else -> {
                throw RuntimeException("Unknown breach type: ${breach.source}")
            }
        }
    }

    fun isInsecureProtocolIgnored(): Boolean {
        return account.data.ignoreInsecureProtocol.value
    }

    /**
     * Compares with the single stored ignored password, so a changed password is no longer
     * ignored.
     */
    fun isHibpPasswordIgnored(password: String): Boolean {
        return password == account.data.ignoreHibpBreachedPassword.value
    }

    fun hasPasswordBreach(): Boolean {
        return passwordBreach != null
    }


    fun isStrengthIgnored(): Boolean {
        // Any stored level counts, whatever the current strength is.
        return account.data.ignorePasswordStrength.value != null
    }

    fun isReusedIgnored(): Boolean {
        return account.data.ignoreReused.value
    }

    val hasScoreDeduction: Boolean
        get() = score < 100

    /**
     * Clears only the local copies; every caller in this class follows with saveIgnores to persist
     * the cleared state.
     */
    fun resetIgnores() {
        ignoredBrariliaWebsiteIds.clear()
        ignoredHibpWebsites.clear()
        ignoredHibpAccounts.clear()
        ignoredDependentWarnings.clear()
        ignoredHibpPassword = ""
        ignorePasswordStrength = null
        ignoreInsecureProtocol = false
        ignoreReused = false
        ignoreAuc = false
    }

    fun setAuc(value: Boolean?) {
        auc = value
        recalculateScore()
    }

    fun setDependentBreach(breach: BreachRecord?) {
        dependentBreach = breach
        recalculateScore()
    }

    fun setOtherBreach(breach: BreachRecord?) {
        // Neither recalculateScore nor isFullyIgnored reads otherBreach, so this setter leaves the
        // score as it is.
        otherBreach = breach
    }

    fun setPasswordBreach(breach: BreachRecord?) {
        passwordBreach = breach
        recalculateScore()
    }

    fun setReused(value: Boolean?) {
        reused = value
        recalculateScore()
    }

    fun setAccountBreach(breach: BreachRecord?) {
        accountBreach = breach
        recalculateScore()
    }

    fun setWebsiteBreach(breach: BreachRecord?) {
        websiteBreach = breach
        recalculateScore()
    }

    /**
     * Works as a toggle. If every present warning is already ignored, it clears all ignores;
     * otherwise it adds each present warning to the ignore state, and both branches then persist
     * through saveIgnores. With no warnings at all, isFullyIgnored is true, so the reset branch
     * runs.
     */
    fun ignoreCurrentWarnings() {
        if (isFullyIgnored) {
            resetIgnores()
            SecurityStatusTracking.trackSecurityStatusUnignored()
        } else {
            websiteBreach?.let { w ->
                if (w.getSource() == BreachSource.BRARILIA_BREACHED_WEBSITE) {
                    // toInt throws NumberFormatException for a non-numeric id from the
                    // BRARILIA_BREACHED_WEBSITE source.
                    ignoredBrariliaWebsiteIds.add(w.getBreachId().toInt())
                } else {
                    ignoredHibpWebsites.add(w.getBreachId())
                }
            }
            accountBreach?.let { a -> ignoredHibpAccounts.add(a.getBreachId()) }
            passwordBreach?.let { p -> ignoredHibpPassword = p.getBreachId() }
            dependentBreach?.let { d -> ignoredDependentWarnings.add(d.getBreachId()) }
            passwordStrength?.let { strength ->
                ignorePasswordStrength = if (strength.level > 3) {
                    null
                } else {
                    strength.level
                }
            }
            if (insecureHttp == true) {
                ignoreInsecureProtocol = true
            }
            if (reused == true) {
                ignoreReused = true
            }
            if (auc == true) {
                ignoreAuc = true
            }
            // Tracking receives the ignore state as JSON before saveIgnores runs.
            SecurityStatusTracking.trackIgnoredWarnings(toIgnoreJson())
        }

        saveIgnores()
    }

    override val key: String
        get() = accountName

    fun saveIgnores() {
        account.setBrariliaBreachesIgnoreList(ignoredBrariliaWebsiteIds)
        account.setHibpWebsiteBreachesIgnoreList(ignoredHibpWebsites)
        account.setHibpUsernameBreachesIgnoreList(ignoredHibpAccounts)
        account.setHibpPasswordBreachIgnore(ignoredHibpPassword)
        account.setDependentBreachesList(ignoredDependentWarnings)
        account.setIgnoreInsecureProtocol(ignoreInsecureProtocol)
        account.setIgnorePasswordStrength(ignorePasswordStrength)
        account.setIgnoreReused(ignoreReused)
        account.setIgnoreAuc(ignoreAuc)
    }

    // True when every warning that is present is already ignored
    val isFullyIgnored: Boolean get() {
        // For example, a reused password with ignoreReused false in account.data makes this false,
        // while an account whose only warning is an ignored insecure URL makes it true.
        return !((isPasswordWeak && !isStrengthIgnored()) ||
                (reused == true && !isReusedIgnored()) || (insecureHttp == true && !isInsecureProtocolIgnored()) || (auc == true && !isAucIgnored()) || (accountBreach != null && !isUsernameBreachIgnored(
            username
        )) || (passwordBreach != null && !isHibpPasswordIgnored(password)) || (websiteBreach != null && !isWebsiteBreachIgnored()) || (dependentBreach != null && !isDependentBreachIgnored()))
    }

    fun checkReusedPassword(reusedPasswordsSet: Set<String>) {
        // Reuse means the exact password string appears in the given set.
        setReused(reusedPasswordsSet.contains(password))
    }

    fun checkBreachedPassword(breachedPasswordSet: Set<String>) {
        // Skips a password already held in ignoredHibpPassword. The record uses the password as
        // its id, which recalculateScore compares with password before deducting BREACH_ALERT.
        if (breachedPasswordSet.contains(password) && ignoredHibpPassword != password) {
            setPasswordBreach(
                BreachRecord(
                    breachId = password,
                    isAlert = true,
                    source = BreachSource.HIBP_BREACHED_PASSWORD,
                    timestamp = Date()
                )
            )
            // If the account still counts as fully ignored with this breach set, all ignores are
            // cleared and the cleared state is saved.
            if (isFullyIgnored) {
                resetIgnores()
                saveIgnores()
            }
        }
    }

    override val secondaryKey: String
        get() = username

    /**
     * Only leaks whose breachDomain equals the account domain are considered, so an empty domain
     * matches none. A leak replaces the kept one when the kept one isOlderThan it. A non-ignored
     * leak wins over an ignored one.
     */
    fun checkUsernameBreach(breachedUsernameMap: Map<String, List<UsernameBreach>>) {
        var breachAdded = false
        // Leaks are looked up by account.secondaryKey; a missing entry leaves accountBreach
        // untouched.
        breachedUsernameMap[account.secondaryKey]?.let { usernameLeaks ->
            var acceptedBreach: UsernameBreach? = null
            var ignoredBreach: UsernameBreach? = null
            for (breach in usernameLeaks) {
                if (domain.isNotEmpty() && breach.domain == domain) {
                    if (isUsernameBreachIgnored(breach.username)) {
                        if (ignoredBreach == null || ignoredBreach.isOlderThan(breach)) {
                            ignoredBreach = breach
                        }
                    } else if (acceptedBreach == null || acceptedBreach.isOlderThan(breach)) {
                        acceptedBreach = breach
                    }
                }
            }
            if (acceptedBreach != null) {
                // createBreach can return null when there is no date or no reference date, or when
                // it drops an older breach, and passing null here clears accountBreach.
                val accountBreachRecord: BreachRecord? =
                    createBreach(acceptedBreach.date, acceptedBreach.username, BreachSource.HIBP_BREACHED_USERNAME.source)
                setAccountBreach(accountBreachRecord)
                if (isFullyIgnored) {
                    resetIgnores()
                    saveIgnores()
                }
                // Set even when createBreach returned null, so the ignored leak is then not used.
                breachAdded = true
            }
            if (!breachAdded && ignoredBreach != null) {
                val accountBreachRecord: BreachRecord? =
                    createBreach(ignoredBreach.date, ignoredBreach.username, BreachSource.HIBP_BREACHED_USERNAME.source)
                setAccountBreach(accountBreachRecord)
                // Keeps the leak's username in the local ignore list so that the next saveIgnores
                // still stores it.
                ignoredHibpAccounts.add(ignoredBreach.username)
            }
        }
    }

    fun checkWebsiteBreach(map: Map<String, Set<WebsiteBreachModel>>?) {
        // A null map or a domain with no entry leaves websiteBreach untouched; any exception from
        // isBreachIgnored propagates out of this method.
        map?.get(domain)?.let { breaches ->
            var acceptedBreach: WebsiteBreachModel? = null
            var ignoredBreach: WebsiteBreachModel? = null
            // Keeps the newest ignored breach and the newest non-ignored breach by isOlderThan;
            // the non-ignored one wins when both exist.
            for (breach in breaches) {
                if (isBreachIgnored(breach)) {
                    if (ignoredBreach == null || ignoredBreach.isOlderThan(breach)) {
                        ignoredBreach = breach
                    }
                } else if (acceptedBreach == null || acceptedBreach.isOlderThan(breach)) {
                    acceptedBreach = breach
                }
            }
            if (acceptedBreach != null) {
                val websiteBreachRecord = createBreach(
                    acceptedBreach.breachDate,
                    acceptedBreach.breachId,
                    acceptedBreach.source
                )
                setWebsiteBreach(websiteBreachRecord)
                if (isFullyIgnored) {
                    resetIgnores()
                    saveIgnores()
                }
            } else if (ignoredBreach != null) {
                val websiteBreachRecord: BreachRecord? =
                    createBreach(ignoredBreach.breachDate, ignoredBreach.breachId, ignoredBreach.source)
                setWebsiteBreach(websiteBreachRecord)
                // Adds the id to the list that matches its source, as ignoreCurrentWarnings does;
                // toInt throws for a non-numeric id.
                if (ignoredBreach.source == BreachSource.BRARILIA_BREACHED_WEBSITE.source) {
                    ignoredBrariliaWebsiteIds.add(ignoredBreach.breachId.toInt())
                } else {
                    ignoredHibpWebsites.add(ignoredBreach.breachId)
                }
            }
        }
    }

    /**
     * Identity is accountKey plus username; hashCode sums the same two hashes, so equal objects
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return (other is AccountSecurityStatus) &&
                accountKey == other.accountKey && username == other.username
    }

    override fun hashCode(): Int {
        return accountKey.hashCode() + username.hashCode()
    }

    fun hasAnyWarning(): Boolean {
        // Counts present warnings whether or not they are ignored and, unlike isFullyIgnored, also
        // includes otherBreach.
        return hasPasswordBreach() || accountBreach != null || websiteBreach != null || dependentBreach != null || insecureHttp == true || isPasswordWeak || reused == true || auc == true || otherBreach != null
    }

    fun isDependentBreachIgnored(): Boolean {
        // True when account.data holds any ignored dependent warning, whichever breach it names.
        return account.data.ignoreDependentWarnings.value.isNotEmpty()
    }

    fun isWebsiteBreachIgnored(): Boolean {
        // False without a websiteBreach; reads the local ignore lists, so ids added by the check
        // methods count before saveIgnores.
        return websiteBreach?.let { website ->
            if (website.getSource() == BreachSource.BRARILIA_BREACHED_WEBSITE) {
                website.getBreachId().toInt() in ignoredBrariliaWebsiteIds
            } else {
                website.getBreachId() in ignoredHibpWebsites
            }
        } == true
    }

    /**
     * Each present issue deducts once, but at most one breach counts: a password breach whose id
     * equals password, else an account breach whose id equals username, else the website breach,
     * else the dependent breach. For example, a reused weak password with a website alert scores
     * 100 minus REUSED_PASSWORD, WEAK_PASSWORD and BREACH_ALERT. A fully ignored account keeps
     * 100.
     */
    fun recalculateScore() {
        var calculatedScore = 100
        if (!isFullyIgnored) {
            if (reused == true) {
                calculatedScore -= SecurityStatusScore.REUSED_PASSWORD.securityScore
            }
            if (passwordStrength == PasswordStrength.MEDIUM) {
                calculatedScore -= SecurityStatusScore.MEDIUM_PASSWORD.securityScore
            }
            if (passwordStrength == PasswordStrength.WEAK ||
                passwordStrength == PasswordStrength.VERY_WEAK
            ) {
                calculatedScore -= SecurityStatusScore.WEAK_PASSWORD.securityScore
            }
            if (passwordBreach?.getBreachId() == password) {
                calculatedScore -= SecurityStatusScore.BREACH_ALERT.securityScore
            } else if (accountBreach?.getBreachId() == username) {
                accountBreach?.let { acc ->
                    if (acc.isAlert()) {
                        calculatedScore -= SecurityStatusScore.BREACH_ALERT.securityScore
                    }
                    if (!acc.isAlert()) {
                        calculatedScore -= SecurityStatusScore.BREACH_WARNING.securityScore
                    }
                }
            } else {
                websiteBreach?.let { web ->
                    if (web.isAlert()) {
                        calculatedScore -= SecurityStatusScore.BREACH_ALERT.securityScore
                    }
                    if (!web.isAlert()) {
                        calculatedScore -= SecurityStatusScore.BREACH_WARNING.securityScore
                    }
                } ?: run {
                    if (dependentBreach != null) {
                        calculatedScore -= SecurityStatusScore.BREACH_WARNING.securityScore
                    }
                }
            }
            if (insecureHttp == true) {
                calculatedScore -= SecurityStatusScore.HTTP_WEBSITES.securityScore
            }
            if (auc == true) {
                calculatedScore -= SecurityStatusScore.AUC_ALERT.securityScore
            }
        }
        // Clamps at 0 when the deductions add up to more than 100.
        score = if (calculatedScore < 0) 0 else calculatedScore
    }

    fun toIgnoreJson(): String {
        val ignoresJson = JSONObject()
        // JSONObject.put with a null value removes the key, so without a strength ignore
        // ignorePasswordStrength is left out of the JSON.
        ignoresJson.put("ignorePasswordStrength", ignorePasswordStrength)
        ignoresJson.put("ignoreBrariliaBreachedWebsite", ignoredBrariliaWebsiteIds)
        ignoresJson.put("ignoreHibpBreachedWebsite", ignoredHibpWebsites)
        ignoresJson.put("ignoreHibpBreachedAccount", ignoredHibpAccounts)
        // Only whether a breached password is ignored, never the password itself
        ignoresJson.put("ignoreHibpBreachedPassword", ignoredHibpPassword.isNotEmpty())
        ignoresJson.put("ignoreDependentWarnings", ignoredDependentWarnings)
        ignoresJson.put("ignoreAUC", ignoreAuc)
        ignoresJson.put("ignoreInsecureProtocol", ignoreInsecureProtocol)
        ignoresJson.put("ignoreReused", ignoreReused)
        return ignoresJson.toString()
    }

    val primaryBreach: BreachRecord? get() {
        return when {
            passwordBreach != null -> passwordBreach
            accountBreach != null -> accountBreach
            websiteBreach != null -> websiteBreach
            dependentBreach != null -> dependentBreach
            else -> null
        }
    }

    /**
     * Returns null when date is null or the account has neither a first-seen nor a creation date.
     * A breach dated before the first date is kept only when noEndingActions holds. That requires
     * first-seen to be at most 1 ms after creation and the account not to be flagged. For example,
     * an unflagged account whose first-seen equals its creation date keeps a year-older breach as
     * a non-alert, while a flagged one drops it. Brarilia and HIBP website breaches are never alerts.
     */
    fun createBreach(date: Date?, id: String, sourceName: String): BreachRecord? {
        if (date == null) {
            return null
        }
        val hibpOrBrariliaBreach = sourceName == BreachSource.BRARILIA_BREACHED_WEBSITE.source || sourceName == BreachSource.HIBP_BREACHED_WEBSITE.source
        val first = firstSeen ?: lastUpdated
        first ?: return null
        val source: BreachSource = BreachSource.fromSource(sourceName)
        val creationDateMs = lastUpdated?.time ?: 0L
        // With firstSeen null, first is lastUpdated and the difference is 0, so this reduces to
        // !isManaged. With lastUpdated null, creationDateMs is 0 and the difference is first's
        // full epoch millis.
        val noEndingActions = first.time - creationDateMs <= 1 && !isManaged
        val storeBreach = !(date.before(first) && !noEndingActions)
        val canRemoveNotifAndMessage = date.before(first) && noEndingActions
        return if (storeBreach) BreachRecord(
            breachId = id,
            isAlert = !canRemoveNotifAndMessage && !hibpOrBrariliaBreach,
            source = source,
            timestamp = date
        ) else null
    }

    fun getDependentBreach(): BreachRecord? {
        return dependentBreach
    }

    /**
     * Returns websiteBreach when there is no account breach or when the account breach is not
     * strictly later, so ties go to the website breach. With neither breach set it returns null.
     */
    fun getLatestBreach(): BreachRecord? {
        return if (accountBreach == null || (websiteBreach != null && !accountBreach!!.getTimestamp().after(
                websiteBreach!!.getTimestamp()
            ))
        ) {
            websiteBreach
        } else {
            accountBreach
        }
    }

    fun getOtherBreach(): BreachRecord? {
        return otherBreach
    }

    fun getPasswordBreach(): BreachRecord? {
        return passwordBreach
    }


}
