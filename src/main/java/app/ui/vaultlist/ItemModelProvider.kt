package app.ui.vaultlist

import app.record.VaultRecord

/**
 * Exposes the record behind a list item regardless of the item's concrete type.
 */
interface ItemModelProvider {
    val model: VaultRecord
}
