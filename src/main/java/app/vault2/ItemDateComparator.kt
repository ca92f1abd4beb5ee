package app.vault2

import app.sort.compareDates
import java.util.Comparator

/**
 * Compares [VaultItem] objects based on the creation date.
 */
class ItemDateComparator : Comparator<VaultItem> {

    override fun compare(file1: VaultItem, file2: VaultItem): Int {
        // Both createdAt strings are parsed with this pattern, which has milliseconds and a
        // literal Z suffix.
        return compareDates(
            file1.metadata.createdAt,
            file2.metadata.createdAt,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        )
    }

}
