package vault.cache

import com.lanretro.helper.VaultsLoader.VaultDataType
import com.lanretro.idsc.IdscClient
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.vault.data.AssociatedUrl
import com.lanretro.vault.data.Authenticator
import com.lanretro.vault.data.CreditCard
import com.lanretro.vault.data.DeletedUnknownBreach
import com.lanretro.vault.data.File
import com.lanretro.vault.data.Login
import com.lanretro.vault.data.LoginHistory
import com.lanretro.vault.data.LoginIgnoredBreaches
import com.lanretro.vault.data.Note
import com.lanretro.vault.data.PasswordBreaches
import com.lanretro.vault.data.VaultDataObject
import com.lanretro.vault.data.VaultDataObjectEntity
import com.lanretro.vault.exception.VaultException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The client is the only data source; no decrypted data is kept between calls except the five
 * counts below.
 */
internal class VaultSnapshotReader(private val client: IdscClient) {

    /**
     * AtomicInteger lets countOf read counts without taking the lock that buildSnapshot holds. All
     * counts start at 0, so countOf returns 0 for a supported type until the first snapshot is
     * built.
     */
    private val loginCount = AtomicInteger(0)
    private val noteCount = AtomicInteger(0)
    private val cardCount = AtomicInteger(0)
    private val authenticatorCount = AtomicInteger(0)
    private val fileCount = AtomicInteger(0)

    /**
     * Only one snapshot is built at a time per instance. countOf is not synchronized, and the
     * counts are set one by one as each list finishes, so a countOf call made during a build can
     * see some counts from this build and some from the previous one.
     */
    @Synchronized
    fun buildSnapshot(): DecryptedObjects {
        // Each count is the size of the mapped list, so a vault with 12 logins sets loginCount to
        // 12. Login histories, breaches and associated URLs are listed but never counted.
        val logins = listLogins().also { loginCount.set(it.size) }
        val loginsHistory = listLoginHistories()
        val notes = listNotes().also { noteCount.set(it.size) }
        val cards = listCards().also { cardCount.set(it.size) }
        val authenticators = listAuthenticators().also { authenticatorCount.set(it.size) }
        val files = listFiles().also { fileCount.set(it.size) }

        // The breach and URL lists are built here, after the counted lists; tagMetaData is always
        // an empty list.
        return DecryptedObjects(
            logins = logins,
            loginHistory = loginsHistory,
            notes = notes,
            cards = cards,
            authenticators = authenticators,
            files = files,
            passwordBreaches = listPasswordBreaches(),
            deletedUnknownBreaches = listDeletedUnknownBreaches(),
            loginIgnoredBreaches = listLoginIgnoredBreaches(),
            associatedUrls = listAssociatedUrls(),
            tagMetaData = emptyList()
        )
    }

    // Counts recorded by the last buildSnapshot() call
    fun countOf(objectType: VaultDataType): Int = when (objectType) {
        // Only these five types have a stored count; asking for any other type, such as
        // LOGIN_HISTORY or PASSWORD_BREACHES, throws IllegalStateException.
        VaultDataType.LOGINS -> loginCount.get()
        VaultDataType.NOTES -> noteCount.get()
        VaultDataType.WALLET_CREDIT_CARD -> cardCount.get()
        VaultDataType.AUTHENTICATOR -> authenticatorCount.get()
        VaultDataType.FILE -> fileCount.get()
        else -> throw IllegalStateException("Method hasn't been implemented for $objectType")
    }

    /**
     * Each branch is a linear firstOrNull scan over the client's collection, so the first record
     * whose id equals guid wins and nothing else is decrypted. No match gives null. LOGINS, NOTES
     * and the card type are not handled here even though countOf supports them, so they throw.
     */
    fun findEntity(objectType: VaultDataType, guid: String): VaultDataObjectEntity? = when (objectType) {
        VaultDataType.AUTHENTICATOR -> client.authenticator
            .firstOrNull { it.id == guid }
            ?.let(::mapAuthenticator)
        VaultDataType.FILE -> client.file
            .firstOrNull { it.id == guid }
            ?.let(::mapFile)
        VaultDataType.LOGIN_HISTORY -> client.loginHistory
            .firstOrNull { it.id == guid }
            ?.let(::mapLoginHistory)
        VaultDataType.PASSWORD_BREACHES -> client.passwordBreaches
            .firstOrNull { it.id == guid }
            ?.let(::mapPasswordBreach)
        else -> throw IllegalStateException("Method hasn't been implemented for $objectType")
    }

    fun listAuthenticators(): List<VaultDataObject.Authenticator> =
        client.authenticator.map(::mapAuthenticator)

    fun listAssociatedUrls(): List<VaultDataObject.AssociatedUrl> =
        client.associatedUrl.map(::mapAssociatedUrl)

    /**
     * Each element from getCreditCards is cast to CreditCard; an element of any other type throws
     * ClassCastException and aborts the whole list.
     */
    fun listCards(): List<VaultDataObject.Card> =
        client.getCreditCards().map { mapCard(it as CreditCard) }

    fun listDeletedUnknownBreaches(): List<VaultDataObject.DeletedUnknownBreach> =
        client.deletedUnknownBreach.map(::mapDeletedUnknownBreach)

    fun listFiles(): List<VaultDataObject.File> =
        client.file.map(::mapFile)

    fun listLogins(): List<VaultDataObject.Login> =
        client.logins.map(::mapLogin)

    fun listLoginHistories(): List<VaultDataObject.LoginHistory> =
        client.loginHistory.map(::mapLoginHistory)

    fun listLoginIgnoredBreaches(): List<VaultDataObject.LoginIgnoredBreach> =
        client.loginIgnoredBreaches.map(::mapLoginIgnoredBreach)

    fun listNotes(): List<VaultDataObject.Note> =
        client.notes.map(::mapNote)

    fun listPasswordBreaches(): List<VaultDataObject.PasswordBreach> =
        client.passwordBreaches.map(::mapPasswordBreach)

    /**
     * associatedDomain falls back to an empty string, but loginUrl stays null when decryption
     * yields null, unlike the other string fields in this class. The lastUpdate value is widened
     * with toLong, as in every mapper.
     */
    fun mapAssociatedUrl(url: AssociatedUrl): VaultDataObject.AssociatedUrl = VaultDataObject.AssociatedUrl(
        guid = url.id,
        associatedLoginId = url.associatedLoginId,
        associatedDomain = url.decryptAssociatedDomain(readKey()).toStringOrEmpty(),
        loginUrl = url.decryptLoginUrl(readKey())?.toString(),
        visible = url.visible,
        createdAt = url.createdAt,
        lastUsedAt = url.lastUsedAt,
        lastUpdatedAt = url.lastUpdate.toLong(),
    )

    fun mapAuthenticator(authenticator: Authenticator): VaultDataObject.Authenticator = VaultDataObject.Authenticator(
        guid = authenticator.id,
        service = authenticator.decryptService(readKey()).toStringOrEmpty(),
        userName = authenticator.decryptUsername(readKey(), readObfuscationKey()).toStringOrEmpty(),
        key = authenticator.decryptKey(readKey(), readObfuscationKey()).toStringOrEmpty(),
        createdAt = authenticator.createdAt,
        lastUsedAt = authenticator.lastUsedAt,
        lastUpdatedAt = authenticator.lastUpdate.toLong(),
    )

    fun mapCard(card: CreditCard): VaultDataObject.Card = VaultDataObject.Card(
        guid = card.id,
        cardName = card.decryptCardName(readKey()).toStringOrEmpty(),
        cardNumber = card.decryptCardNumber(readKey(), readObfuscationKey()).toStringOrEmpty(),
        userName = card.decryptCreditUserName(readKey(), readObfuscationKey()).toStringOrEmpty(),
        verificationCode = card.decryptVerificationCode(readKey(), readObfuscationKey()).toStringOrEmpty(),
        expirationMonth = card.decryptExpirationMonth(readKey(), readObfuscationKey()).toStringOrEmpty(),
        expirationYear = card.decryptExpirationYear(readKey(), readObfuscationKey()).toStringOrEmpty(),
        comments = card.decryptCardComments(readKey(), readObfuscationKey()).toStringOrEmpty(),
        isFavorite = card.favorite,
        bankName = card.decryptBankName(readKey()).toStringOrEmpty(),
        cardPin = card.decryptCardPin(readKey(), readObfuscationKey()).toStringOrEmpty(),
        startMonth = card.decryptStartMonth(readKey(), readObfuscationKey()).toStringOrEmpty(),
        startYear = card.decryptStartYear(readKey(), readObfuscationKey()).toStringOrEmpty(),
        createdAt = card.createdAt,
        lastUsedAt = card.lastUsedAt,
        lastUpdatedAt = card.lastUpdate.toLong(),
    )

    /**
     * Only breachKey is decrypted; it needs both keys.
     */
    fun mapDeletedUnknownBreach(breach: DeletedUnknownBreach): VaultDataObject.DeletedUnknownBreach = VaultDataObject.DeletedUnknownBreach(
        guid = breach.id,
        breachKey = breach.decryptBreachKey(readKey(), readObfuscationKey()).toStringOrEmpty(),
        createdAt = breach.createdAt,
        lastUsedAt = breach.lastUsedAt,
        lastUpdatedAt = breach.lastUpdate.toLong(),
    )

    /**
     * entityId is copied as stored, while the parent entity type is decrypted; an unreadable type
     * becomes an empty string.
     */
    fun mapFile(file: File): VaultDataObject.File = VaultDataObject.File(
        guid = file.id,
        name = file.decryptName(readKey()).toStringOrEmpty(),
        type = file.decryptType(readKey()).toStringOrEmpty(),
        entityId = file.entityID,
        parentEntityType = file.decryptEntityType(readKey()).toStringOrEmpty(),
        createdAt = file.createdAt,
        lastUsedAt = file.lastUsedAt,
        lastUpdatedAt = file.lastUpdate.toLong(),
    )

    /**
     * ignorePasswordStrength is null when the decrypted value is null or empty. Otherwise it is
     * parsed with toInt, so "3" gives 3 and non-numeric text throws NumberFormatException. Here
     * lastUpdate also goes into lastUpdate.
     */
    fun mapLogin(login: Login): VaultDataObject.Login = VaultDataObject.Login(
        guid = login.id,
        domain = login.decryptDomain(readKey()).toStringOrEmpty(),
        email = login.decryptEmail(readKey()).toStringOrEmpty(),
        formHost = login.decryptFormHost(readKey()).toStringOrEmpty(),
        isFavorite = login.favorite,
        label = login.decryptSiteName(readKey()).toStringOrEmpty(),
        loginUrl = login.decryptLoginUrl(readKey()).toStringOrEmpty(),
        pageHost = login.decryptPageHost(readKey()).toStringOrEmpty(),
        password = login.decryptPassword(readKey(), readObfuscationKey()).toStringOrEmpty(),
        protocol = login.decryptProtocol(readKey()).toStringOrEmpty(),
        userName = login.decryptUserName(readKey(), readObfuscationKey()).toStringOrEmpty(),
        note = login.decryptLoginNotes(readKey(), readObfuscationKey()).toStringOrEmpty(),
        pwdAutoGenerated = login.passwordAutoGenerated,
        isDemoAccount = login.isDemoAccount,
        ignoreAUC = login.ignoreAUC,
        ignoreHibpBreachedPassword = login.decryptIgnoreHibpBreachedPassword(readKey(), readObfuscationKey()).toStringOrEmpty(),
        ignoreInsecureProtocol = login.ignoreInsecureProtocol,
        ignorePasswordStrength = login.decryptIgnorePasswordStrength(readKey())?.toString()?.takeIf { it.isNotEmpty() }?.toInt(),
        ignoreReused = login.ignoreReused,
        createdAt = login.createdAt,
        lastUsedAt = login.lastUsedAt,
        lastUpdatedAt = login.lastUpdate.toLong(),
        passwordTimestamp = login.passwordTimestamp,
        authenticatorId = login.associatedAuthenticatorId.orEmpty(),
        lastUpdate = login.lastUpdate.toLong(),
    )

    /**
     * A null associatedLoginId becomes an empty string. This mapper sets no lastUsedAt.
     */
    fun mapLoginHistory(history: LoginHistory): VaultDataObject.LoginHistory = VaultDataObject.LoginHistory(
        guid = history.id,
        associatedLoginId = history.associatedLoginId.orEmpty(),
        email = history.decryptEmail(readKey(), readObfuscationKey()).toStringOrEmpty(),
        userName = history.decryptUsername(readKey(), readObfuscationKey()).toStringOrEmpty(),
        password = history.decryptPassword(readKey(), readObfuscationKey()).toStringOrEmpty(),
        createdAt = history.createdAt,
        lastUpdatedAt = history.lastUpdate.toLong(),
    )

    /**
     * associatedLoginId is passed through as stored, without the orEmpty fallback that
     * mapLoginHistory applies.
     */
    fun mapLoginIgnoredBreach(breaches: LoginIgnoredBreaches): VaultDataObject.LoginIgnoredBreach = VaultDataObject.LoginIgnoredBreach(
        guid = breaches.id,
        associatedLoginId = breaches.associatedLoginId,
        breachIgnoreType = breaches.decryptBreachIgnoreType(readKey()).toStringOrEmpty(),
        breachId = breaches.decryptBreachId(readKey()).toStringOrEmpty(),
        createdAt = breaches.createdAt,
        lastUsedAt = breaches.lastUsedAt,
        lastUpdatedAt = breaches.lastUpdate.toLong(),
    )

    /**
     * The title and the information text need both keys; the color needs only the main key.
     */
    fun mapNote(note: Note): VaultDataObject.Note = VaultDataObject.Note(
        guid = note.id,
        title = note.decryptTitle(readKey(), readObfuscationKey()).toStringOrEmpty(),
        info = note.decryptInformation(readKey(), readObfuscationKey()).toStringOrEmpty(),
        isFavorite = note.favorite,
        color = note.decryptColor(readKey()).toStringOrEmpty(),
        createdAt = note.createdAt,
        lastUsedAt = note.lastUsedAt,
        lastUpdatedAt = note.lastUpdate.toLong(),
    )

    fun mapPasswordBreach(breaches: PasswordBreaches): VaultDataObject.PasswordBreach = VaultDataObject.PasswordBreach(
        guid = breaches.id,
        password = breaches.decryptPassword(readKey(), readObfuscationKey()).toStringOrEmpty(),
        domain = breaches.decryptDomain(readKey()).toStringOrEmpty(),
        type = breaches.decryptType(readKey()).toStringOrEmpty(),
        breachId = breaches.decryptBreachId(readKey()).toStringOrEmpty(),
        breachTimestamp = breaches.date,
        createdAt = breaches.createdAt,
        lastUsedAt = breaches.lastUsedAt,
        lastUpdatedAt = breaches.lastUpdate.toLong(),
    )

    fun readKey(): SecureBinary? = try {
        client.key
    } catch (_: Exception) {
        null
    }

    fun readObfuscationKey(): SecureBinary? = try {
        client.getObfuscationKey(readKey())
    } catch (_: VaultException) {
        null
    }

    /**
     * A null receiver gives "", and a non-null value gives its toString result, with orEmpty
     * covering a null there too.
     */
    fun SecureString?.toStringOrEmpty(): String = this?.toString().orEmpty()
}
