/*
 * Callback that receives a tag's new checked state after its ids change.
 */
package app.tags

interface TagCheckListener {
    fun onTagChecked(isChecked: Boolean, tag: Tag)
}
