/*
 * Base class for per-record-type option lists. Subclasses supply the record type, the options and
 * the default, and this class reads and stores the chosen option's typeId through the
 * AppPreferences sorting value kept for that record type.
 */
package ui.option

import android.content.Context
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.data.models.RecordType

abstract class RecordOptionSetting {

    abstract fun getRecordType(): RecordType

    abstract fun getOptions(): List<SettingOption>

    abstract fun getDefaultOption(): SettingOption

    fun getSelectedOption(context: Context): SettingOption {
        val typeId = AppPreferences.getSorting(getRecordType(), context)
        // A stored id that matches no option's typeId falls back to getDefaultOption.
        return try {
            getOptions().first { it.typeId == typeId }
        } catch (e: NoSuchElementException) {
            getDefaultOption()
        }
    }

    /**
     * Matches by display name and throws NoSuchElementException when nothing matches, unlike
     * getSelectedOption.
     */
    fun findOption(itemSelected: Selectable) = getOptions().first { m -> m.displayName == itemSelected.displayName }

    fun getSelectables(): List<Selectable> = getOptions()

    fun saveOption(context: Context, option: SettingOption) {
        AppPreferences.setSorting(getRecordType(), context, option.typeId)
    }
}
