/*
 * Manages one note being edited by keeping two copies: originalNote, which currentNote exposes,
 * and draftNote, a separate Note2 copy used as the comparison point. setNote, saveNote and
 * discardChanges copy one into the other, and hasUnsavedChanges compares the two. isNewNote starts
 * true and becomes false after a successful load or a save, which decides whether upload
 * completion writes the record. The remaining methods generate numbered default titles from
 * existing notes and report deletes and saves to NoteAnalytics.
 */
package app.notes.ui

import app.breach.api.RecordInfo
import android.content.Context
import app.breach.api.AccountBreachInfo
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.dataRepos.NotesDataRepo
import com.brarilia.passwordmanager.notes.NoteAnalytics
import com.brarilia.passwordmanager.notes.files.UploadFilesViewModel
import com.brarilia.passwordmanager.utils.DateHelper
import note.Note2

class NoteEditor : UploadFilesViewModel() {

    var isEditing: Boolean = false
    private var originalNote: Note2 = Note2()
    var isNewNote = true
        private set

    private var draftNote: Note2 = Note2()
    private val noteRepo: NotesDataRepo = appDataSource.notesDataRepo

    override val trackingSource: Note2 get() = originalNote

    override val screenName: String
        get() = originalNote.titleText

    /**
     * Both copies get a fresh modified time, but only draftNote is written to the repository, and
     * only for a note that has already been saved or loaded.
     */
    override fun onUploadFinished(parentEntity: RecordInfo) {
        originalNote.updateModifiedAt(DateHelper.currentTimestampGmt())
        if (!isNewNote) {
            draftNote.updateModifiedAt(DateHelper.currentTimestampGmt())
            noteRepo.saveRecord(draftNote)
        }
    }

    val currentNote: Note2
        get() = originalNote

    /**
     * Stores the given instance as originalNote and a separate copy as draftNote, so edits made
     * through currentNote do not change the draft.
     */
    fun setNote(value: Note2) {
        originalNote = value
        draftNote = Note2(value)
    }

    /**
     * Replaces originalNote with a copy of the draft, dropping edits made since the last setNote,
     * save or discard.
     */
    fun restoreDraft() {
        setNote(Note2(draftNote))
    }

    fun saveNote() {
        noteRepo.saveRecord(originalNote)
        draftNote = Note2(originalNote)
        RateMeManager.incrementDelightfulActions()
        isNewNote = false
    }

    fun removeCurrentNote() {
        noteRepo.deleteById(originalNote.id)
    }

    fun discardChanges() {
        draftNote = Note2(originalNote)
        isEditing = false
    }

    /**
     * Only favourite flag, colour, title, body and tags count; timestamps and other fields are
     * ignored.
     */
    fun hasUnsavedChanges(): Boolean {
        return draftNote.isMarkedFavorite != originalNote.isMarkedFavorite ||
                draftNote.colorHex != originalNote.colorHex ||
                draftNote.titleText != originalNote.titleText ||
                draftNote.notes != originalNote.notes ||
                draftNote.tagSet != originalNote.tagSet
    }

    /**
     * Despite the name, this returns true when favourite, tags or colour differ while title and
     * body are both unchanged.
     */
    fun hasOnlyTextChanged(): Boolean {
        return ((draftNote.isMarkedFavorite != originalNote.isMarkedFavorite || draftNote.tagSet != originalNote.tagSet || draftNote.colorHex != originalNote.colorHex)
                && draftNote.titleText == originalNote.titleText && draftNote.notes == originalNote.notes)
    }

    /**
     * Returns one more than the highest N among titles that exactly equal prefix plus N; with no
     * notes or a null list it returns 1.
     */
    fun getDefaultTitleIndex(context: Context): Int {
        val defaultTitlePattern = context.getString(R.string.notes_default_title, 0)

        // Assumes the placeholder renders as the single trailing character "0"; for a pattern that
        // formats to "Note 0" the prefix is "Note ".
        val patternPrefix = defaultTitlePattern.substring(0, defaultTitlePattern.length - 1) // Remove the number placeholder

        fun getNumberFromTitle(title: String): Int? {
            val numericPart = title.replace("[^0-9]+".toRegex(), "") // Remove all non-numeric characters
            return numericPart.toIntOrNull() // Convert to Integer if possible
        }

        var highestNumber = 0
        noteRepo.getValues()?.forEach { aNote ->
            val number = getNumberFromTitle(aNote.titleText)
            // The exact match rejects titles with other digits or text, such as "Note 3 copy";
            // with "Note 3" and "Note 7" present the result is 8.
            if (number != null && patternPrefix + number == aNote.titleText) {
                // Ensure the numeric part is greater than highestNumber to update it
                if (highestNumber < number) {
                    highestNumber = number
                }
            }
        }

        return highestNumber + 1 // Return the next available number
    }

    fun getDefaultTitle(context: Context): String {
        val index = getDefaultTitleIndex(context)
        return context.getString(R.string.notes_default_title, index)
    }

    /**
     * An unknown id leaves both copies and isNewNote unchanged.
     */
    fun loadNote(noteId: String) {
        val currentNoteLoaded = noteRepo.findById(noteId)
        if (currentNoteLoaded != null) {
            setNote(currentNoteLoaded)
            isNewNote = false
        }
    }

    val isNew: Boolean
        get() = isNewNote

    fun deleteAndNotify() {
        removeCurrentNote()
        NoteAnalytics.trackNoteDeleted()
    }

    fun saveAndNotify() {
        // Both values are read before saveNote, because it copies originalNote into draftNote and
        // clears isNewNote, which would hide the colour change and the new state.
        val colorChanged = draftNote.colorInt != originalNote.colorInt
        val wasNew = isNewNote
        saveNote()
        NoteAnalytics.trackNoteSaved(
            originalNote.notes.length,
            colorChanged,
            originalNote.isMarkedFavorite,
            wasNew
        )
    }
}
