/*
 * Shows a configurable rate-me dialog and reports the user's choice as an event on the default
 * EventBus. showDialog packs the texts, colours, icon, dont-show-again label and starting rating
 * into the fragment's arguments and adds the fragment. onCreateView copies those arguments into
 * fields, and onViewCreated then binds them to the layout, so the fields must be set before the
 * views are filled. Each user outcome (submit, not now, back key) dismisses the dialog and posts a
 * RatingUpdatedEvent describing which path was taken.
 */
package app.dialog

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

import com.brarilia.common.R
import com.brarilia.common.ui.dialogs.utils.ScaleRatingBar

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.d

import de.greenrobot.event.EventBus

class RateMeDialogFragment: AppCompatDialogFragment(), AnkoLogger {

    /**
     * Set in onCreateView and read in onViewCreated, which the fragment lifecycle runs afterwards;
     * reading them earlier would throw.
     */
    private lateinit var dialogueTitle : String
    private lateinit var description : String
    private lateinit var submitText : String
    private lateinit var notnowText : String
    private var dontShowAgainText : String? = null
    /**
     * A value of -1 means no icon, and the icon view keeps its layout visibility.
     */
    private var iconRes = -1
    private var buttonColor : Int? = null
    private var buttonTextColor : Int? = null
    private var initialRating : Float = 5f
    /**
     * The current rating, updated by the rating bar listener and posted when the submit button is
     * tapped.
     */
    private var rating : Float = 5f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        submitText = arguments?.getString(actionExtraKey) ?: ""
        notnowText = arguments?.getString(notNowActionKey) ?: ""

        dialogueTitle = arguments?.getString(titleExtraKey) ?: ""
        description = arguments?.getString(descriptionExtraKey) ?: ""

        // Keys are checked first because getInt returns 0 for a missing key, and 0 is itself a
        // valid colour, so that default would wrongly tint the button.
        if (arguments?.containsKey(buttonColorExtraKey) == true) {
            buttonColor = arguments?.getInt(buttonColorExtraKey)
        }
        iconRes = arguments?.getInt(iconExtraKey, -1) ?: -1
        if (arguments?.containsKey(buttonTextColorExtraKey) == true) {
            buttonTextColor = arguments?.getInt(buttonTextColorExtraKey)
        }

        if (arguments?.containsKey(dontShowAgainKey) == true) {
            dontShowAgainText = arguments?.getString(dontShowAgainKey)
        }

        // When showDialog is passed a null rating, the key is never stored and Bundle.getFloat
        // returns 0f, so the bar starts at 0. The 5f fallback applies only when arguments itself
        // is null.
        initialRating = arguments?.getFloat(startingRatingKey) ?: 5f
        rating = initialRating

        // These flags let touches outside the window reach whatever lies behind it, and report
        // outside touches to the window instead of blocking them.
        dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        return inflater.inflate(R.layout.dialog_rate_me_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).text = dialogueTitle
        requireView().findViewById<TextView>(R.id.desc).text = description
        requireView().findViewById<Button>(R.id.submitBtn).text = submitText
        requireView().findViewById<TextView>(R.id.notnowBtn).text = notnowText

        // The checkbox and its label are shown only when a label was supplied. Otherwise they keep
        // their layout visibility.
        if (dontShowAgainText != null) {
            requireView().findViewById<CheckBox>(R.id.dontShowCheckbox).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dontShowTxt).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dontShowTxt).text = dontShowAgainText
        }

        if (iconRes != -1) {
            requireView().findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
            requireView().findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        }

        requireView().findViewById<ScaleRatingBar>(R.id.scaleRatingBar).setRating(initialRating)
        requireView().findViewById<ScaleRatingBar>(R.id.scaleRatingBar).setOnRatingChangeListener { ratingBar, rating ->
            d("rating=$rating")
            this.rating = rating
        }

        // The tint is applied only when the button background is a GradientDrawable. SRC_IN
        // replaces its colour while keeping its shape.
        if (buttonColor != null) {
            val drawable = requireView().findViewById<Button>(R.id.submitBtn).background

            if (drawable is GradientDrawable) {
                drawable.colorFilter = PorterDuffColorFilter(buttonColor!!, PorterDuff.Mode.SRC_IN)
            }
        }
        requireView().findViewById<Button>(R.id.submitBtn).setOnClickListener {
            dialog?.dismiss()
            // toInt truncates, so a rating of 3.5 is posted as 3.
            EventBus.getDefault().post(RatingUpdatedEvent(response = rating.toInt()))
        }

        if (buttonTextColor != null) {
            requireView().findViewById<Button>(R.id.submitBtn).setTextColor(buttonTextColor!!)
        }
        requireView().findViewById<TextView>(R.id.notnowBtn).setOnClickListener {
            dialog?.dismiss()

            // The checkbox state is sent only with the not-now event. Submit and back always post
            // dontShowAgain as false.
            val dontShowAgain = requireView().findViewById<CheckBox>(R.id.dontShowCheckbox).isChecked
            // A response of 0 with notNow true lets receivers tell this path apart from the back
            // key, which also posts 0.
            EventBus.getDefault().post(RatingUpdatedEvent(response = 0, notNow = true, dontShowAgain = dontShowAgain))
        }

        // Outside taps do not close the dialog, so the user must leave through submit, not now or
        // back.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog?.dismiss()
                EventBus.getDefault().post(RatingUpdatedEvent(response = 0))
            }
            // Returning false leaves the key unconsumed, so the dialog's default back handling
            // still runs after the event is posted.
            false
        }
    }





    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        // commitAllowingStateLoss() avoids the IllegalStateException
        // "Can not perform this action after onSaveInstanceState"
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }

    companion object {
        val actionExtraKey = "action_extra"
        val notNowActionKey = "notnow_action"
        val titleExtraKey = "title_extra"
        val descriptionExtraKey = "description_extra"
        val buttonColorExtraKey = "buttonColor_extra"
        val buttonTextColorExtraKey = "buttonTextColor_extra"
        val iconExtraKey = "icon_extra"
        val dontShowAgainKey = "dont_show_again"
        val startingRatingKey = "starting rating"

        /**
         * Only colours and the dont-show-again text are left out of the bundle when null. iconRes
         * is always stored, with -1 meaning no icon.
         */
        fun showDialog(supportFragmentManager: FragmentManager,
                       title: String,
                       description: String,
                       submitText: String,
                       notNowText: String,
                       buttonColor: Int? = null,
                       buttonTextColor: Int? = null,
                       @DrawableRes iconRes: Int = -1,
                       dontShowAgainText: String? = null,
                       initialRating: Float? = 5f) {

            val dialog = RateMeDialogFragment()
            val args = Bundle().apply {
                putString(titleExtraKey, title)
                putString(descriptionExtraKey, description)
                putString(actionExtraKey, submitText)
                putString(notNowActionKey, notNowText)

                if (buttonColor != null) putInt(buttonColorExtraKey, buttonColor)
                putInt(iconExtraKey, iconRes)
                if (buttonTextColor != null) putInt(buttonTextColorExtraKey, buttonTextColor)

                if (dontShowAgainText != null) putString(dontShowAgainKey, dontShowAgainText)

                if (initialRating != null) putFloat(startingRatingKey, initialRating)

            }
            dialog.arguments = args
            // The fixed tag "rateMe" is passed to the overridden show, which commits with state
            // loss allowed.
            dialog.show(supportFragmentManager, "rateMe")
        }

        /**
         * Submit posts response set to the truncated rating. Not now posts 0 with notNow true and
         * the checkbox state. Back posts 0 with both flags false.
         */
        data class RatingUpdatedEvent(val response: Int, val notNow: Boolean = false, val dontShowAgain: Boolean = false)
    }

}
