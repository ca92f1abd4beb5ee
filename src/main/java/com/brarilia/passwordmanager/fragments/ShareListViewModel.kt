/*
 * Backs a share list of accounts, notes and cards: it exposes each repository's live records and
 * filters them by the selected filter options plus an optional text query. After a file upload, it
 * stamps the parent record's modified time, saves it through its repository and posts the record's
 * title as a message. Since recordType is lateinit, it must be set before analyticContext is read.
 */
package com.brarilia.passwordmanager.fragments

import app.account.VaultAccount
import app.breach.api.AccountBreachInfo
import app.breach.api.RecordInfo
import app.card.CardRecord
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.notes.files.BaseFileManagerViewModel
import com.brarilia.passwordmanager.tracking.parentTypeToName
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import note.Note2

class ShareListViewModel : BaseFileManagerViewModel() {

    /**
     * Must be assigned before analyticContext is read, or the lateinit access throws.
     */
    lateinit var recordType: RecordType
    private val accountsRepo = appDataSource.accountsDataRepo
    private val notesRepo = appDataSource.notesDataRepo
    private val walletRepo = appDataSource.walletDataRepo
    override val analyticContext: String
        get() = parentTypeToName(recordType)

    val accountsLiveData = accountsRepo.accounts
    val notesLiveData = notesRepo.records
    val cardsLiveData = walletRepo.getRecords()

    /**
     * Only accounts, notes and cards get the current GMT timestamp and are saved; any other
     * RecordInfo type is not saved.
     */
    override fun onUploadFinished(parentEntity: RecordInfo) {
        when (parentEntity) {
            is VaultAccount -> {
                parentEntity.modifiedAt = DateHelper.currentTimestampGmt()
                accountsRepo.saveRecord(parentEntity, true)
            }
            is Note2 -> {
                parentEntity.updateModifiedAt(DateHelper.currentTimestampGmt())
                notesRepo.saveRecord(parentEntity, true)
            }
            is CardRecord -> {
                parentEntity.metadata.modifiedAt = DateHelper.currentTimestampGmt()
                walletRepo.saveRecord(parentEntity, true)
            }
        }

        // The entity's title is posted for every type, saved or not.
        messageTexts.setValue((parentEntity as? AccountBreachInfo)?.title.orEmpty())
    }

    private fun filterEntity(
        filterOptions: FilteringOptions,
        prefix: CharSequence?,
        entity: AccountBreachInfo,
        filter: (query: String) -> Boolean
    ): Boolean {
        // The query is the text after the first "QUERY:" marker, so "QUERY:bank" gives "bank";
        // without the marker, substringAfter returns the whole string, so "bank" stays "bank".
        val query = prefix?.toString().orEmpty().substringAfter("QUERY:")

        // A null prefix or empty query matches on the filter options alone, so the text predicate
        // is never run.
        return if (query.isNotEmpty()) {
            filterOptions.matchesSelectedFilter(entity) && filter.invoke(query)
        } else filterOptions.matchesSelectedFilter(entity)
    }

    /**
     * Case-insensitive substring match against label, domain, username or email.
     */
    fun performAccountFiltering(
        filterOptions: FilteringOptions,
        prefix: CharSequence?,
        account: VaultAccount
    ) = filterEntity(filterOptions, prefix, account) { query ->
        account.label.contains(query, ignoreCase = true) ||
                account.domain.contains(query, ignoreCase = true) ||
                account.username.contains(query, ignoreCase = true) ||
                account.email.contains(query, ignoreCase = true)
    }

    /**
     * A null secondaryKey is treated as empty, so only the key can match then.
     */
    fun performCardFiltering(
        filterOptions: FilteringOptions,
        prefix: CharSequence?,
        card: CardRecord
    ) = filterEntity(filterOptions, prefix, card) { query ->
        card.secondaryKey.orEmpty().contains(query, ignoreCase = true) ||
                card.key.contains(query, ignoreCase = true)
    }

    /**
     * Case-insensitive match against the note's title text or body.
     */
    fun performNoteFiltering(
        filterOptions: FilteringOptions,
        prefix: CharSequence?,
        note: Note2
    ) = filterEntity(filterOptions, prefix, note) { query ->
        note.titleText.contains(query, ignoreCase = true) ||
                note.notes.contains(query, ignoreCase = true)
    }
}
