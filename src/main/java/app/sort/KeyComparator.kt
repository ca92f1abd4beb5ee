/*
 * Sorts case-insensitively by key, then by secondary key where needed.
 */
package app.sort

import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import java.util.Comparator

class KeyComparator : Comparator<SortKeyed> {
    override fun compare(a1: SortKeyed, a2: SortKeyed): Int {
        val key1 = a1.key
        val key2 = a2.key

        // The secondary key breaks ties only when both keys match and both items share a type.
        // With keys "Mail" and "mail" on two VaultAccounts, secondaryKey decides the order.
        return if (
            key1.compareTo(key2, true) == 0
            && (
                a1 is VaultAccount && a2 is VaultAccount
                        || a1 is Authenticator2 && a2 is Authenticator2
                    )
        ) {
            a1.secondaryKey.compareTo(a2.secondaryKey, true)
        } else key1.compareTo(key2, true)
    }
}
