/*
 * Renders one secure note as a FastAdapter list row. NoteViewHolder tints the note icon's
 * background with the note's colour and shows the title and body text. It also shows an attachment
 * marker from the shared files map, a relative date picked by the selected sort option, and a
 * favorite marker. unbindView clears the text and hides the markers, but leaves the tint alone
 * because every bind sets it again.
 */
package app.ui.vaultlist

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.mikepenz.fastadapter.FastAdapter
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsNotes
import note.Note2
import com.mikepenz.fastadapter.items.AbstractItem
import ui.option.RecordOptionSetting

class NoteItem(
    override val model: Note2,
    private val sortingOptions: RecordOptionSetting,
    private val filesLiveData: MutableLiveData<HashMap<String, VaultItem>>
) : AbstractItem<NoteItem.NoteViewHolder>(), ItemModelProvider<Note2> {
    /**
     * Derived from the note id's hash, so a note keeps one identifier across list rebuilds.
     */
    override var identifier: Long = model.id.hashCode().toLong()

    val note: Note2
        get() = model

    override val type: Int = R.id.notes_list_item

    override val layoutRes: Int = R.layout.list_item_wallet_security_note

    override fun getViewHolder(view: View) =
        NoteViewHolder(view)

    class NoteViewHolder(private val view: View) : FastAdapter.ViewHolder<NoteItem>(view) {
        // The icon's background drawable is fetched once per holder and recoloured on each bind
        // rather than replaced.
        private val background: Drawable = view.findViewById<View>(R.id.noteIcon).background
        private val titleView: TextView = view.findViewById(R.id.noteTitleTextView)
        private val descriptionView: TextView = view.findViewById(R.id.noteDescriptionTextView)
        private val favoriteFlag: View = view.findViewById(R.id.ivFavoriteFlag)
        private val timeView: TextView = view.findViewById(R.id.tvTimeSpan)
        private val attachmentIcon: ImageView = view.findViewById(R.id.ivAttachment)

        @SuppressLint("SetTextI18n", "DefaultLocale")
        override fun bindView(item: NoteItem, payloads: List<Any>) {
            val note = item.note

            val colorInt = note.colorInt
            // Must run on every bind, because otherwise a recycled holder would keep the previous
            // note's colour.
            IconUtils.setDrawableColor(background, colorInt)

            titleView.text = note.titleText
            descriptionView.text = note.notes

            attachmentIcon.visibility = if(!VaultFileEntities.containsEntity(item.filesLiveData.value, note.id, note.recordType)) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // The result is compared directly with the note enum values. DateCreated shows
            // createdAt, LastModified shows updatedAt, and any other option leaves the time blank.
            // Unlike account rows, no fallback date is used here.
            val option = item.sortingOptions.getSelectedOption(view.context)
            if (option == SortingOptionsNotes.SortingOptionNoteEnum.DateCreated) {
                timeView.text = DateHelper.formatRelativeTime(note.createdAt)
            } else if (option == SortingOptionsNotes.SortingOptionNoteEnum.LastModified) {
                timeView.text = DateHelper.formatRelativeTime(note.updatedAt)
            } else {
                timeView.text = ""
            }
            // The flag follows note.isMarkedFavorite, which reads the note's data.favorite.
            favoriteFlag.visibility = if (note.isMarkedFavorite) View.VISIBLE else View.INVISIBLE
        }

        // Hides the markers with GONE, while bindView uses INVISIBLE for a non-favorite. Both are
        // overwritten on the next bind.
        override fun unbindView(item: NoteItem) {
            titleView.text = ""
            descriptionView.text = ""
            favoriteFlag.visibility = View.GONE
            timeView.text = ""
            attachmentIcon.visibility = View.GONE
        }
    }
}
