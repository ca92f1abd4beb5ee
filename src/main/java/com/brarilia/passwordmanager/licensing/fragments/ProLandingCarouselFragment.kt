/*
 * Builds the Pro landing screen: an HTML title, a link line that varies with the device language,
 * and a looping, auto-scrolling carousel of image-and-text pages with a dot indicator. The getter
 * overrides give the base landing fragment its layout and view ids, while onCreateView inflates
 * the layout and wires the adapter, indicator and pager itself. The pager's scroll progress drives
 * the indicator, and auto-scroll pauses and resumes with the fragment, so viewPager must be set in
 * onCreateView before onPause or onResume run.
 */
package com.brarilia.passwordmanager.licensing.fragments

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.asksira.loopingviewpager.LoopingViewPager
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator
import com.brarilia.passwordmanager.R

import core.app.base.licensing.landing.BaseLandingFragment
import core.app.base.licensing.landing.CarouselPage
import core.app.base.licensing.landing.CarouselPageAdapter

import androidx.core.text.HtmlCompat

import java.util.Locale

class ProLandingCarouselFragment : BaseLandingFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_prolanding_carousel
    override fun releaseResources() {}
    override fun getTitleId(): Int? = R.id.header_title
    override fun getCarouselId(): Int = R.id.carousel_container
    override fun getIndicatorId(): Int = R.id.indicator_container
    override fun getSubtitleId(): Int = R.id.subtitle_txt
    override fun getLinkId(): Int = R.id.link_view
    override fun getSkipId(): Int = R.id.skip_btn
    override fun getNextId(): Int = R.id.next_btn
    override fun getDotsId(): Int = R.id.dots_view

    /**
     * The order of this list is the order the carousel shows the pages; the indicator below is
     * sized from the pager's indicator count.
     */
    private val pages = listOf(
        CarouselPage(image = R.drawable.prolanding_image_1, text = R.string.prolanding_carousel_page_1),
        CarouselPage(image = R.drawable.prolanding_image_2, text = R.string.prolanding_carousel_page_2)
    )

    /**
     * Assigned in onCreateView; onPause and onResume would throw if they ran before it.
     */
    private lateinit var viewPager: LoopingViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_prolanding_carousel, container, false)
        val titleTxt = view.findViewById<TextView>(R.id.title_txt)
        titleTxt.text = HtmlCompat.fromHtml(getString(R.string.prolanding_title), HtmlCompat.FROM_HTML_MODE_LEGACY)
        val linkTxt = view.findViewById<TextView>(R.id.link_txt)
        // The device language code, for example "en", is passed as a format argument so the string
        // resource can build a language-specific link, and LinkMovementMethod on the next line
        // makes its anchors tappable.
        linkTxt.text = HtmlCompat.fromHtml(getString(R.string.prolanding_acknowledge_carousel, Locale.getDefault().language), HtmlCompat.FROM_HTML_MODE_LEGACY)
        linkTxt.movementMethod =  LinkMovementMethod.getInstance()

        viewPager = view.findViewById(R.id.carousel)
        val adapter = CarouselPageAdapter(
            context = requireContext(),
            pages = pages
        )
        viewPager.adapter = adapter
        val indicator = view.findViewById<CustomShapePagerIndicator>(R.id.indicator)
        indicator.highlighterViewDelegate = {
            createDotView(requireContext(), R.drawable.dot_selected)
        }
        indicator.unselectedViewDelegate = {
            createDotView(requireContext(), R.drawable.dot_unselected)
        }
        // This is called after the adapter is attached, so the pager can report its count.
        indicator.updateIndicatorCounts(viewPager.indicatorCount)
        viewPager.onIndicatorProgress = { selectingPosition, progress ->
            indicator.onPageScrolled(selectingPosition, progress)
        }

        return view
    }

    override fun onPause() {
        // Auto-scroll stops before the fragment pauses and restarts only after it resumes, so
        // pages don't advance while the screen is not in the foreground.
        viewPager.pauseAutoScroll()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewPager.resumeAutoScroll()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun createDotView(context: Context, drawableId: Int): View {
        return ImageView(context).apply {
            // Width and height are both 6dp, so every dot is square.
            val size = (6 * resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size)
            setImageResource(drawableId)
        }
    }
}
