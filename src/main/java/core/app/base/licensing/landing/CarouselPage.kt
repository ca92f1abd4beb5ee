package core.app.base.licensing.landing

/** One carousel page: a drawable and a string resource. */
data class CarouselPage(val image: Int, val text: Int)
