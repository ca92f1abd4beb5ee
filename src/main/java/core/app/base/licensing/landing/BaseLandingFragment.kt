package core.app.base.licensing.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A subscription landing page: its layout and the ids of its title, carousel, indicator, subtitle,
 * link, skip / next buttons and dots.
 */
abstract class BaseLandingFragment : Fragment() {
    abstract fun getLayoutRes(): Int
    abstract fun releaseResources()
    abstract fun getTitleId(): Int?
    abstract fun getCarouselId(): Int
    abstract fun getIndicatorId(): Int
    abstract fun getSubtitleId(): Int
    abstract fun getLinkId(): Int
    abstract fun getSkipId(): Int
    abstract fun getNextId(): Int
    abstract fun getDotsId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutRes(), container, false)

    override fun onDestroyView() {
        releaseResources()
        super.onDestroyView()
    }
}
