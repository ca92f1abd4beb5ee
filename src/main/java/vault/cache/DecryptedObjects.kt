package vault.cache

import com.lanretro.vault.data.VaultDataObject

/**
 * One decrypted snapshot of the open vault, built by VaultSnapshotReader.
 */
data class DecryptedObjects(
    val logins: List<VaultDataObject.Login>,
    val loginHistory: List<VaultDataObject.LoginHistory>,
    val notes: List<VaultDataObject.Note>,
    val cards: List<VaultDataObject.Card>,
    val authenticators: List<VaultDataObject.Authenticator>,
    val files: List<VaultDataObject.File>,
    val passwordBreaches: List<VaultDataObject.PasswordBreach>,
    val deletedUnknownBreaches: List<VaultDataObject.DeletedUnknownBreach>,
    val loginIgnoredBreaches: List<VaultDataObject.LoginIgnoredBreach>,
    val associatedUrls: List<VaultDataObject.AssociatedUrl>,
    val tagMetaData: List<VaultDataObject.Tag>
)
