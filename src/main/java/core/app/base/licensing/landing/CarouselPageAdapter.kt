/*
 * Supplies a ViewPager from a fixed list of CarouselPage entries. Each page's view is built when
 * the pager asks for it and removed when the pager drops it, and the page view itself serves as
 * the key object the pager tracks.
 */
package core.app.base.licensing.landing

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter

/** Shows each carousel page as its image above its text. */
class CarouselPageAdapter(private val context: Context, private val pages: List<CarouselPage>) : PagerAdapter() {
    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * Builds a new vertical LinearLayout on each call, adds it to the container and returns it as
     * the key; position must be in 0 until pages.size or pages[position] throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageResource(page.image) })
            addView(TextView(context).apply { setText(page.text) })
        }
        container.addView(view)
        return view
    }

    /**
     * Removes the same view that instantiateItem added and returned as the key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
