/*
 * A card that inflates the account-history sheet layout into itself as it is built, then lets its
 * owner attach a list adapter and a close-button listener. Every child lookup goes through
 * findCachedView, which stores each findViewById result by resource id so that later lookups skip
 * the search of the view tree.
 */
package com.brarilia.passwordmanager.accounts.history

import app.accounthistory.ui.AccountHistoryAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R

class HistorySheetView : CardView {

    /**
     * Maps a resource id to the child found for it. Only lookups that found a view are stored.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Passes defStyleAttr 0 to the three-argument constructor, so both constructors reach
     * initLayout.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout()
    }

    /**
     * Inflates with attachToRoot true before the lookups below. Without that, the recycler view is
     * not yet a child, the lookup returns null, and the cast throws.
     */
    private fun initLayout() {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.merge_accounts_history_sheet, this, true
        )
        //init recyclerview
        (findCachedView(R.id.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(PManagerApplication.instance)
        (findCachedView(R.id.recyclerView) as RecyclerView).itemAnimator = DefaultItemAnimator()
    }

    /**
     * Returns null when no child has the id. A miss is not stored, so each later call searches
     * again.
     */
    private fun findCachedView(resId: Int): View? {
        var cachedView = viewCache[resId]
        if (cachedView == null) {
            cachedView = findViewById(resId)
            if (cachedView != null) {
                viewCache[resId] = cachedView
            }
        }
        return cachedView
    }


    fun setAdapter(adapter: AccountHistoryAdapter) {
        (findCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter
    }

    fun setOnCloseListener(listener: OnClickListener) {
        (findCachedView(R.id.ibClose) as ImageView).setOnClickListener(listener)
    }
}
