/*
 * Collects the logo and menu items through chained setters. build() then inflates layout_drawer,
 * fills it and wires the clicks to the activity if it implements OnDrawerItemClickListener. Header
 * setters called before build() are queued and replayed once the view exists. setTitle, getView
 * and the show methods need build() to have run first.
 */
package drawer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brarilia.passwordmanager.R
import com.bumptech.glide.Glide

/**
 * Builds the navigation drawer: a profile header, a title, the Pro and restore buttons and a
 * list of menu items. Each item is a row (icon and title) tagged with its position; clicks on
 * items and on the restore/upgrade buttons are reported to the activity, the buttons with their
 * view id as position.
 */
class DrawerBuilder(private val activity: Activity) {

    interface OnDrawerItemClickListener {
        fun onDrawerItemClicked(view: View, position: Int)
    }

    private class Item(@DrawableRes val icon: Int, @StringRes val title: Int)

    private val items = mutableListOf<Item>()
    private var logoResId = 0
    private var trackingEnabled = true
    /**
     * Assigned only in build(); getView, setTitle and the show methods read it directly, so
     * calling them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var drawerView: View
    // Header setters may run before build(); they are applied once the view exists.
    private val pendingHeader = mutableListOf<(View) -> Unit>()

    fun setLogoResId(@DrawableRes resId: Int) = apply { logoResId = resId }

    fun setTrackingEnabled(enabled: Boolean) = apply { trackingEnabled = enabled }

    fun addDrawerItem(@DrawableRes icon: Int, @StringRes title: Int) = apply { items.add(Item(icon, title)) }

    fun build(container: ViewGroup?): View {
        drawerView = LayoutInflater.from(activity).inflate(R.layout.layout_drawer, container, false)
        // With a null container the view is inflated but not attached, so the caller must add the
        // returned view itself.
        container?.addView(drawerView)
        drawerView.findViewById<ImageView>(R.id.drawer_logo).setImageResource(logoResId)
        // Replays the queued header actions in the order they were set, then clears the queue so a
        // later build() does not run them again.
        pendingHeader.forEach { it(drawerView) }
        pendingHeader.clear()
        // If the activity does not implement the listener, rows and buttons still get click
        // handlers, but their clicks go nowhere.
        val listener = activity as? OnDrawerItemClickListener
        val list = drawerView.findViewById<LinearLayout>(R.id.drawerMenuListView)
        items.forEachIndexed { position, item ->
            val row = LayoutInflater.from(activity).inflate(R.layout.drawer_list_item, list, false) as ViewGroup
            row.findViewById<TextView>(R.id.tvTitle).setText(item.title)
            row.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            // The position is the index in items; for example, the third addDrawerItem call gives
            // position 2, and that same number is passed to the listener.
            row.tag = position
            row.setOnClickListener { listener?.onDrawerItemClicked(it, position) }
            list.addView(row)
        }
        // These two buttons report their view id as the position, so listener code must tell view
        // ids apart from item indexes.
        for (id in intArrayOf(R.id.restore_button, R.id.upgrade_button)) {
            drawerView.findViewById<View>(id).setOnClickListener { listener?.onDrawerItemClicked(it, id) }
        }
        return drawerView
    }

    fun getView(): View = drawerView

    fun setTitle(title: String) {
        drawerView.findViewById<TextView>(R.id.drawer_title).text = title
    }

    fun showProButton(show: Boolean) {
        drawerView.findViewById<View>(R.id.upgrade_button).visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showEmailVerificationView(show: Boolean) {
        drawerView.findViewById<View>(R.id.email_verification).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun header(action: (View) -> Unit) {
        // isInitialized shows whether build() has run; until then the action waits in
        // pendingHeader.
        if (::drawerView.isInitialized) action(drawerView) else pendingHeader.add(action)
    }

    fun setUserProfileImage(picture: ByteArray?) = header {
        // A null or empty array leaves the current picture unchanged.
        if (picture != null && picture.isNotEmpty()) Glide.with(activity).load(picture).into(it.findViewById(R.id.profile_pic))
    }

    fun setEmail(email: String?) = header { it.findViewById<TextView>(R.id.profile_email).text = email }

    fun setUserName(name: String?) = header { it.findViewById<TextView>(R.id.profile_name).text = name }
}
