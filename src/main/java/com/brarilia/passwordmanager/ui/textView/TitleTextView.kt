/*
 * Builds a titled single-value text field with up to two icon actions beside the value. The
 * constructor inflates the frame, reads styled attributes and inserts the child value view
 * returned by createChildView. For password fields it also sets the first icon to show or hide the
 * masked text. Callers then give each icon an action type and an optional listener; onClick runs
 * the listener first and then the built-in action, either a clipboard copy or a visibility toggle.
 */
package com.brarilia.passwordmanager.ui.textView

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator
import com.brarilia.passwordmanager.utils.ClipboardHelper
import androidx.appcompat.content.res.AppCompatResources

open class TitleTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener, PasswordStrengthIndicator.OnPasswordStrengthChangedListener {

    private var passwordMode = false
    private lateinit var valueTextView: TextView
    private var secondActionType: SupportedActions? = null
    private var firstActionType: SupportedActions? = null
    /**
     * Largest text length that still fits across the screen. setPasswordView sets it only for
     * password fields; everywhere else it stays Int.MAX_VALUE, so the reveal dialog in
     * togglePasswordVisibility never opens.
     */
    private var maxCharsPerField = Int.MAX_VALUE

    /**
     * The setter only records the flag: it does not change the icon, the masking or
     * maxCharsPerField, which only setPasswordView sets up.
     */
    var password: Boolean
        get() = passwordMode
        set(password) {
            this.passwordMode = password

        }

    private var firstActionClickListener: OnClickListener? = null
    private var secondActionClickListener: OnClickListener? = null

    private var title: String? = null
    private var hint: String? = null
    private var copyToast: String? = null
    private var secondCopyToast: String? = null

    init {
        View.inflate(context, R.layout.titled_edit_text, this)

        findViewById<ImageView>(R.id.firstAction).setOnClickListener(this)

        findViewById<ImageView>(R.id.secondAction).setOnClickListener(this)

        // Attributes are read by index from the TitledEditText styleable, so these indices must
        // match the order of that styleable's entries.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitledEditText)
        title = typedArray.getString(7)
        hint = typedArray.getString(1)
        val inputType = typedArray.getInt(2, InputType.TYPE_CLASS_TEXT)
        val imeOptions = typedArray.getInt(3, EditorInfo.IME_ACTION_NEXT)
        val nextFocusDownId = typedArray.getInt(0, 0)
        val isPassword = typedArray.getBoolean(6, false)
        val editTextBackground = typedArray.getResourceId(4, 0)
        val secondActionVisibility = typedArray.getInt(5, View.GONE)
        typedArray.recycle()

        findViewById<TextView>(R.id.tvTitle).text = title

        // createChildView runs here, during construction, so a subclass override runs before that
        // subclass's own property initializers.
        findViewById<FrameLayout>(R.id.textContainer).addView(createChildView(context, hint, inputType, imeOptions,
                nextFocusDownId, editTextBackground))

        // Only a true value changes anything at construction; non-password fields keep the
        // layout's default icon and indicator state.
        if (isPassword) {
            setPasswordView(isPassword)
        }

        findViewById<ImageView>(R.id.secondAction).visibility = secondActionVisibility

    }

    /**
     * Sets the lateinit valueTextView that textView returns. An override that does not call this
     * version must also override textView, or any access throws
     * UninitializedPropertyAccessException.
     */
    @SuppressLint("InflateParams")
    open fun createChildView(context: Context, hint: String?, inputType: Int, imeOptions: Int,
                             nextFocusDown: Int, editTextBackground: Int): View {

        val view = inflate(context, R.layout.text_view_layout, null)
        valueTextView = view.findViewById<TextView>(R.id.tvValue)
        valueTextView.hint = hint
        valueTextView.inputType = inputType
        if (editTextBackground != 0) {
            valueTextView.background = AppCompatResources.getDrawable(context, editTextBackground)
        }
        return view
    }

    /**
     * A null transformation method means the text is shown, so the first branch masks it.
     * Otherwise the text is currently masked.
     */
    open fun togglePasswordVisibility() {
        if (textView.transformationMethod == null) {
            // If transformation method is null it means the password is shown.
            // Click on the icon will make the password hidden.
            textView.transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.firstAction).apply {
                setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_eye))
            }
            return
        }

        // For a disabled view whose text is longer than maxCharsPerField, the full value goes in a
        // dialog and stays masked in the field. For example, a 1080 px wide screen with a 27 px
        // "a" gives 40, so a 50-character value opens the dialog.
        if (!this.isEnabled && textView.text.toString().length > maxCharsPerField) {
            AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setMessage(textView.text.toString())
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .show()
            return
        }

        textView.transformationMethod = null
        findViewById<ImageView>(R.id.firstAction).apply {
            setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_eye_hide))
        }
    }

    /**
     * Open so that subclasses with a different child view can supply their own TextView; every
     * read and write of the value goes through it.
     */
    open val textView: TextView
        get() = valueTextView

    fun setText(text: String) {
        textView.text = text
    }

    fun getText(): String = textView.text.toString()

    fun setFirstActionCopy(copyToast: Int, listener: OnClickListener?) {
        this.firstActionType = SupportedActions.COPY
        findViewById<ImageView>(R.id.firstAction).apply {
            visibility = View.VISIBLE
            setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.copy))
        }

        // The second copy action uses its own toast field once set, so this message is for the
        // first action.
        this.copyToast = context.getString(copyToast)
        this.firstActionClickListener = listener
    }

    fun setSecondActionCopy(listener: OnClickListener?) {
        this.secondActionType = SupportedActions.COPY
        findViewById<ImageView>(R.id.secondAction).apply {
            visibility = View.VISIBLE
            setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.copy))
        }
        // The second copy always uses the fixed password message, while performAction's copy uses
        // copyToast from setFirstActionCopy.
        this.secondCopyToast = context.getString(R.string.password_clipboard_success_copy_toast)
        this.secondActionClickListener = listener
    }

    @JvmOverloads
    fun setFirstActionResource(action: SupportedActions, secondActionRes: Int = R.drawable.ic_eye, listener: OnClickListener? = null) {
        // OTHER changes only the icon and listener and keeps any earlier action type, so clicks
        // still run the previous built-in action.
        if (action != SupportedActions.OTHER) {
            this.firstActionType = action
        }
        findViewById<ImageView>(R.id.firstAction).apply {
            visibility = View.VISIBLE
            setImageDrawable(AppCompatResources.getDrawable(context, secondActionRes))
        }
        this.firstActionClickListener = listener
    }

    fun setFirstActionImageResource(resId: Int) {
        findViewById<ImageView>(R.id.firstAction).setImageDrawable(AppCompatResources.getDrawable(context, resId))
    }

    fun setSecondActionResource(action: SupportedActions, secondActionRes: Int?, listener: OnClickListener?) {
        if (action != SupportedActions.OTHER) {
            this.secondActionType = action
        }
        findViewById<ImageView>(R.id.secondAction).apply {
            visibility = View.VISIBLE
            // A null resource keeps the current image and only makes the icon visible, which
            // setSecondAction relies on.
            if (secondActionRes != null) {
                setImageDrawable(AppCompatResources.getDrawable(context, secondActionRes))
            }
        }
        this.secondActionClickListener = listener
    }

    fun setError(textRes: Int) {

        // TextView.setError with a drawable needs the drawable's bounds set, hence setBounds from
        // its intrinsic size.
        val drawable = AppCompatResources.getDrawable(context, R.drawable.ic_error)!!
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        textView.setError(context.getString(textRes), drawable)
    }

    /**
     * A null type or any type other than COPY and SHOW_PASSWORD does nothing. COPY here always
     * uses copyToast, which is null until setFirstActionCopy runs.
     */
    private fun performAction(type: SupportedActions?) {
        when (type) {
            SupportedActions.COPY -> ClipboardHelper.copy(context, textView.text.toString(), copyToast)
            SupportedActions.SHOW_PASSWORD -> togglePasswordVisibility()
            else -> {}
        }
    }

    fun setSecondActionVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.secondAction).visibility = visibility
    }

    private fun setPasswordView(isPassword: Boolean) {
        passwordMode = isPassword
        if (isPassword) {
            setFirstActionResource(SupportedActions.SHOW_PASSWORD, R.drawable.ic_eye, null)
            // Width of one "a" in the value's paint. The screen width divided by it and rounded
            // down gives maxCharsPerField.
            val charactertsize = textView.paint.measureText("a", 0, 1)
            maxCharsPerField = Math.floor(this.resources.displayMetrics.widthPixels.toDouble() / charactertsize).toInt()
        } else {
            findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).visibility = View.GONE
            findViewById<ImageView>(R.id.firstAction).visibility = View.GONE
        }

    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    /**
     * The caller's listener always runs before the built-in action, so it sees the text and
     * masking state as they were before the click.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.firstAction -> {
                this.firstActionClickListener?.onClick(view)
                performAction(firstActionType)
            }
            R.id.secondAction -> {
                this.secondActionClickListener?.onClick(view)
                // The second copy uses secondCopyToast and falls back to copyToast when
                // setSecondActionCopy was never called.
                if (secondActionType == SupportedActions.COPY) {
                    ClipboardHelper.copy(context, textView.text.toString(), secondCopyToast ?: copyToast)
                } else {
                    performAction(secondActionType)
                }
            }
        }
    }


    override fun onPasswordStrong() {

    }

    /**
     * Only this view's own state is saved and restored, not its children's. As a result, child
     * views that share ids across several instances of this layout cannot overwrite each other's
     * saved text.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Passing null for the icon keeps the current image and drops any earlier second-action
     * listener.
     */
    fun setSecondAction(action: SupportedActions) {
        setSecondActionResource(action, null, null)
    }

    /**
     * Uses the default ic_eye icon and a null listener, replacing any listener set before.
     */
    fun setFirstAction(action: SupportedActions) {
        setFirstActionResource(action)
    }
}
