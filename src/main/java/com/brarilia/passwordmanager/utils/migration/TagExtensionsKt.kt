package com.brarilia.passwordmanager.utils.migration

import app.account.VaultAccount
import app.card.CardRecord
import note.Note2

/**
 * Give each record type the same replace-all for tags: the existing tag collection is cleared,
 * then refilled from the given tags in their iteration order.
 */
internal fun VaultAccount.replaceAccountTags(tags: Collection<String>) {
    data.tags.clear()
    data.tags.addAll(tags)
}

internal fun CardRecord.replaceCardTags(tags: Collection<String>) {
    data.tags.clear()
    data.tags.addAll(tags)
}

internal fun Note2.replaceNoteTags(tags: Collection<String>) {
    data.tags.clear()
    data.tags.addAll(tags)
}
