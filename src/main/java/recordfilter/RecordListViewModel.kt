/*
 * Builds the tag list for one record type. filterRecords keeps tags that hold records of that
 * type, sorted by NameComparator. updateFilterOptions puts Favorite and All tags built from breach
 * entries before them and passes the combined list to the callback. records exposes the session's
 * tag map as LiveData.
 */
package recordfilter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.breach.api.AccountBreachInfo
import app.data.sort.NameComparator
import app.di.AppComponentHolder
import app.tags.Tag
import app.tags.TagsCallback
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import java.util.Collections

class RecordListViewModel: ViewModel() {
    val records: MutableLiveData<Map<String, Tag>> =
        AppComponentHolder.getSessionComponent().tagsDataRepo.tagsMap

    /**
     * A null map gives an empty list. A tag with a count of zero for the type is dropped, so
     * counts of 2 and 0 keep only the first.
     */
    fun filterRecords(records: Map<String, Tag>?, recordType: RecordType): List<Tag> {
        val recordsList: MutableList<Tag> = mutableListOf()
        records?.values?.forEach {
            if (it.getRecordCount(recordType) > 0) {
                recordsList.add(it)
            }
        }

        Collections.sort(recordsList, NameComparator())
        return recordsList
    }

    fun updateFilterOptions(
        tagsCallback: TagsCallback?,
        records: Map<String, Tag>?,
        breachInfo: Collection<AccountBreachInfo>?,
        recordType: RecordType
    ) {
        // Null breach info counts as empty, so both tags are still created, just with no ids.
        var breachList: Collection<AccountBreachInfo> = breachInfo ?: emptyList()
        val allTag = Tag(FilteringOptions.DefaultFilteringOptionsEnum.ALL.label)
        // All receives every breach entry's recordId under the given record type.
        allTag.addRecordIds(breachList.map { it.recordId }, recordType)

        val favoritesTag = Tag(FilteringOptions.DefaultFilteringOptionsEnum.FAVORITE.label)
        // Favorite holds only the ids of breach entries flagged isMarkedFavorite.
        favoritesTag.addRecordIds(breachList.filter { it.isMarkedFavorite }.map { it.recordId }, recordType)

        // Favorite comes first and All second, ahead of the sorted tags, so neither is sorted
        // among them.
        val updated = mutableListOf<Tag>()
        updated.add(favoritesTag)
        updated.add(allTag)
        updated.addAll(
            filterRecords(
                records = records,
                recordType = recordType
            )
        )
        // With a null callback the list is built and then discarded.
        tagsCallback?.onTagsChanged(updated)
    }
}
