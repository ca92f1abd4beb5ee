/*
 * Brings a record's tag membership into line with a user's selection. mergeTags indexes tags by
 * name and hands them to buildTagList. Both builders make new tags for chosen names not yet known,
 * then add or remove the record id on known tags, returning new tags before known ones.
 */
package app.tags

import com.brarilia.passwordmanager.data.models.RecordType

fun List<Tag>.mergeTags(
    selectedTags: List<String>,
    recordId: String,
    recordType: RecordType
): List<Tag> {

    // With duplicate names, the last tag of that name wins.
    val existingTags: MutableMap<String, Tag> = mutableMapOf()
    for (tag in this) {
        existingTags[tag.name] = tag
    }
    return existingTags.buildTagList(selectedTags, recordId, recordType)
}

fun MutableMap<String, Tag>.buildTagList(
    selectedTags: List<String>,
    recordId: String,
    recordType: RecordType
): List<Tag> {

    // The linked set keeps insertion order; equal tags are kept once, so selecting unknown "a"
    // twice makes two equal Tag("a") objects and only one stays.
    val result: MutableSet<Tag> = linkedSetOf()
    for (tagName in selectedTags) {
        if (!this.containsKey(tagName)) {
            // current tag has not yet been added
            val tag = Tag(tagName)
            tag.addRecordId(recordId, recordType)
            result.add(tag)
        }
    }
    val entries: MutableIterator<MutableMap.MutableEntry<String, Tag>> = this.entries.iterator()
    while (entries.hasNext()) {
        val entry = entries.next()
        val key: String = entry.key
        val value: Tag = entry.value
        // Every known tag ends up in the result. Example: known work and home, selected [work,
        // travel], record r1 gives [travel(+r1), work(+r1), home(-r1)].
        if (selectedTags.contains(key)) {
            value.addRecordId(recordId, recordType)
            result.add(value)
        } else {
            value.removeRecordId(recordId, recordType)
            result.add(value)
        }
    }
    return result.toList()
}

fun MutableMap<String, Tag>.buildTagListFromChoices(
    userChoice: Map<String, Boolean>,
    recordId: String,
    recordType: RecordType
): List<Tag> {

    val result: MutableSet<Tag> = linkedSetOf()
    for (entry in userChoice.entries) {
        // Only names chosen as true create tags; a false choice for an unknown name is ignored.
        if (entry.value && !this.containsKey(entry.key)) {
            val tag = Tag(entry.key)
            tag.addRecordId(recordId, recordType)
            result.add(tag)
        }
    }
    val entries: MutableIterator<MutableMap.MutableEntry<String, Tag>> = this.entries.iterator()
    while (entries.hasNext()) {
        val entry = entries.next()
        val tagName: String = entry.key
        val tag: Tag = entry.value
        if (userChoice.containsKey(tagName) && userChoice[tagName]!!) {
            tag.addRecordId(recordId, recordType)
            result.add(tag)
        } else if (userChoice.containsKey(tagName) && !userChoice[tagName]!!) {
            tag.removeRecordId(recordId, recordType)
            result.add(tag)
        } else {
            result.add(tag)
        }
    }
    return result.toList()
}
