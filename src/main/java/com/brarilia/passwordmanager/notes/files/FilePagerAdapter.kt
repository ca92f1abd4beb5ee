/*
 * Supplies one preview page per vault file item to a view pager, picking the page kind from the
 * preview flag and the item's display name. setItems swaps in a new list and notifies the pager.
 * Because getItemPosition always answers POSITION_NONE, every page is treated as changed and is
 * re-instantiated. setPrimaryItem records the page currently shown so callers can read it through
 * currentFragment and currentPosition.
 */
package com.brarilia.passwordmanager.notes.files

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brarilia.passwordmanager.notes.files.fragments.FilePreviewFragment
import com.brarilia.passwordmanager.notes.files.fragments.GifPreviewFragment
import com.brarilia.passwordmanager.notes.files.fragments.PdfPreviewFragment
import com.brarilia.passwordmanager.notes.files.fragments.PhotoPreviewFragment
import com.brarilia.passwordmanager.notes.files.fragments.WithoutProLicenseFragment
import media.MediaTypes
import fileutils.FileTypeIcons
import app.vault2.VaultItem
import java.util.ArrayList

class FilePagerAdapter(
    fragmentManager: FragmentManager,
    private val showPreviews: Boolean,
    private val analyticContext: String
) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var items: List<VaultItem> = ArrayList()

    var currentPosition = 0
        private set
    var currentFragment: Fragment? = null
        private set

    fun getItems(): List<VaultItem> = items

    fun setItems(items: List<VaultItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.count()

    override fun getItem(position: Int): Fragment {
        val name = items[position].displayName
        val id = items[position].id
        val fileName = items[position].data.name.value
        val fileExtension = items[position].data.type.value
        return when {
            // Branches are tried in order and the first match wins. Without previews, every item
            // gets the no-license page whatever its type. Otherwise the type is judged from
            // displayName, not from the stored extension.
            !showPreviews -> WithoutProLicenseFragment.newInstance(id, fileName)
            MediaTypes.isImageFile(name) -> PhotoPreviewFragment.newInstance(id, fileName, fileExtension, analyticContext)
            MediaTypes.isPdfFile(name) -> PdfPreviewFragment.newInstance(id, fileName, fileExtension, analyticContext)
            MediaTypes.isGifFile(name) -> GifPreviewFragment.newInstance(id, fileName, fileExtension, analyticContext)
            else -> FilePreviewFragment.newInstance(id, fileName, fileExtension, analyticContext)
        }
    }

    /**
     * Ids come from the hash of the item's id rather than from its index, so a page stays tied to
     * its item when the list is reordered.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()
    override fun getItemPosition(positionObject: Any): Int = POSITION_NONE

    override fun setPrimaryItem(container: ViewGroup, position: Int, positionObject: Any) {
        // The fragment reference is replaced only when a different page object becomes primary,
        // while the position is refreshed on every call.
        if (currentFragment != positionObject) {
            currentFragment = positionObject as Fragment
        }
        currentPosition = position
        super.setPrimaryItem(container, position, positionObject)
    }
}
