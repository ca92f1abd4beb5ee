/*
 * A selectable option whose display name and value both resolve its title resource through the
 * application instance, with position defaulting to sortKey and a comparator for ordering
 * SortKeyed items.
 */
package ui.option

import androidx.annotation.StringRes
import app.sort.SortKeyed
import com.brarilia.passwordmanager.PManagerApplication

interface SettingOption : Selectable {
    val sortKey: Int
    val position: Int
        get() = sortKey
    @StringRes
    fun getTitleResId(): Int

    val typeId: Int

    val comparator: Comparator<out SortKeyed>

    override val displayName: String
        get() = resolveString(getTitleResId())

    override val value: String
        get() = resolveString(getTitleResId())

    private fun resolveString(@StringRes descriptionResId: Int): String {
        return PManagerApplication.instance.getString(descriptionResId)
    }
}
