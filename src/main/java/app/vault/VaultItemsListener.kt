/*
 * Clears the cache held by VaultHelper on each vault change notice, whatever the item type or the
 * number of items.
 */
package app.vault

import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.lanretro.helper.VaultDataListener
import com.lanretro.helper.VaultEntry
import com.lanretro.helper.VaultsLoader

class VaultItemsListener : VaultDataListener {

    private val tag = VaultItemsListener::class.java.simpleName

    override fun onVaultChanged(itemList: List<VaultEntry>, itemType: VaultsLoader.VaultDataType) {
        val message = "Total Items of ${itemType.name}: ${itemList.size}"
        VaultHelper.clearCache()
    }
}
