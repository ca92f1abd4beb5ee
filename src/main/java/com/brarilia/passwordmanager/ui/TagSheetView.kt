/*
 * Card view that inflates its tag sheet layout into itself and offers setters for the list adapter
 * and for the create and close click listeners. Each setter looks its child view up by id on every
 * call, so the layout must contain recyclerView, tvCreateTag and ibClose.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tags.TagAdapter
import com.brarilia.passwordmanager.R

/**
 * Bottom sheet card listing the tags of a record, with a create and a close button.
 */
class TagSheetView : CardView {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // With attachToRoot true, the merge layout's children are added directly to this card.
        LayoutInflater.from(context).inflate(R.layout.merge_tag_sheet, this, true)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
    }

    fun setTagAdapter(adapter: TagAdapter) {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    fun setOnCreateTagListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.tvCreateTag).setOnClickListener(listener)
    }

    fun setOnCloseListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.ibClose).setOnClickListener(listener)
    }
}
