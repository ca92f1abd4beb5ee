/*
 * Declares a single callback for receiving an updated collection of tags.
 */
package app.tags

interface TagsCallback {
    fun onTagsChanged(tags: Collection<Tag>)
}
