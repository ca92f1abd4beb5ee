/*
 * Exposes the session's notes and files as shared LiveData maps and applies list-level edits
 * directly to the notes repository. Toggling a favourite or deleting sets a dirty flag, and
 * syncIfDirty triggers a repository update for notes only while that flag is set. The flag is
 * cleared only by clearDirty, so callers must call it after syncing or later syncIfDirty calls
 * keep syncing.
 */
package app.notes.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.di.AppComponentHolder
import app.vault2.VaultItem
import com.brarilia.passwordmanager.data.dataRepos.NotesDataRepo
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.notes.NoteAnalytics
import com.brarilia.passwordmanager.utils.DateHelper
import note.Note2

class NotesViewModel : ViewModel() {

    private var dirty = false
    lateinit var key: String

    private val noteRepo: NotesDataRepo = AppComponentHolder.getSessionComponent().notesDataRepo
    private val notesLiveData: MutableLiveData<HashMap<String, Note2>> = noteRepo.records
    private val filesLiveData: MutableLiveData<HashMap<String, VaultItem>> = AppComponentHolder.getSessionComponent().filesDataRepo.recordsLiveData

    fun syncNotes() {
        VaultHelper.updateRepositories(RecordType.NOTE)
    }

    val notes: MutableLiveData<HashMap<String, Note2>>
        get() = notesLiveData

    val files: MutableLiveData<HashMap<String, VaultItem>>
        get() = filesLiveData

    /**
     * The modified time is stamped before the flag flips, so the saved record carries both
     * changes.
     */
    fun toggleNoteFlag(note: Note2) {
        note.updateModifiedAt(DateHelper.currentTimestampGmt())
        // The note receives the inverse of isMarkedFavorite. Analytics then reports the value after the
        // toggle.
        note.setFavorite(!note.isMarkedFavorite)
        noteRepo.save(note, false)
        NoteAnalytics.trackNoteEdited(note.isMarkedFavorite)
        dirty = true
    }

    fun deleteNote(note: Note2) {
        noteRepo.removeById(note.id, false)
        NoteAnalytics.trackNoteDeleted()
        dirty = true
    }

    fun syncIfDirty() {
        if (dirty) {
            syncNotes()
        }
    }

    fun clearDirty() {
        dirty = false
    }
}
