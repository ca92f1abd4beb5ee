package com.brarilia.common.ui.dialogs.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

/**
 * Star rating bar of the rate-me dialog; the listener hears every change of the rating.
 */
class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RatingBar(context, attrs) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: ScaleRatingBar, rating: Float)
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        onRatingBarChangeListener = listener?.let { OnRatingBarChangeListener { _, rating, _ -> it.onRatingChange(this, rating) } }
    }
}
