package com.brarilia.passwordmanager.utils.migration

import app.account.VaultAccount
import app.card.CardRecord
import note.Note2

internal fun VaultAccount.replaceAccountTags(tags: Collection<String>) {
    // Clearing first leaves exactly the given tags. An empty collection leaves none.
    data.tags().removeAllTags()
    data.tags().addTags(tags)
}

internal fun CardRecord.replaceNoteTags(tags: Collection<String>) {
    cardData.tags().removeAllTags()
    cardData.tags().addTags(tags)
}

internal fun Note2.replaceCardTags(tags: Collection<String>) {
    data.tags().removeAllTags()
    data.tags().addTags(tags)
}
