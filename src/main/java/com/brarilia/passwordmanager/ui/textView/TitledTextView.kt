/*
 * A labelled text field built as a LinearLayout: it inflates a title row, wraps a value TextView
 * in a container, and manages two optional action icons plus a password strength indicator.
 * Construction reads XML attributes once, builds the value view through the overridable
 * createValueView, and then sets up the first icon as a show/hide toggle when the field is a
 * password or masked. Clicks on either icon go to onClick, which runs any caller listener first
 * and then the built-in COPY or SHOW_PASSWORD behaviour stored for that icon. Masking state lives
 * in the TextView's transformation method, not in a separate flag.
 */
package com.brarilia.passwordmanager.ui.textView

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcelable
import android.text.InputFilter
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
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator
import com.brarilia.passwordmanager.utils.ClipboardHelper
import com.brarilia.passwordmanager.utils.IconUtils

/**
 * Acts as the click listener for both action icons, so the icons are told apart by view id in
 * onClick.
 */
open class TitledTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), PasswordStrengthIndicator.StrengthCallback, View.OnClickListener {
    /**
     * Assigned inside createValueView during init; a subclass that overrides createValueView
     * without assigning it makes getTextView fail unless that is also overridden.
     */
    private lateinit var valueView: TextView
    private var hint: String? = null
    private var firstAction: SupportedActions? = null
    private var secondAction: SupportedActions? = null
    private var secondActionListener: View.OnClickListener? = null
    private var firstActionListener: View.OnClickListener? = null
    /**
     * The setter writes straight into the inflated title view, so it only works after the layout
     * has been inflated, which initFromAttributes does before reading the title attribute.
     */
    var title: String? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.tvTitle).text = value
        }
    /**
     * Only records the flag; changing it through setPassword does not touch the icons or masking.
     */
    private var password = false
    private var mmYyDateFormat = false
    /**
     * Shared by both copy actions, so whichever of setFirstCopyAction or setSecondCopyAction ran
     * last decides the clipboard label.
     */
    private var copyLabel: String? = null

    fun isMmYyDateFormat(): Boolean {
        return mmYyDateFormat
    }

    fun isPassword(): Boolean {
        return password
    }

    init {
        initFromAttributes(context, attrs)
    }

    /**
     * Goes through getTextView so a subclass that swaps the value view also changes what this
     * property reads and writes.
     */
    var text: String
        get() = getTextView().text.toString()
        set(value) { getTextView().text = value }

    open fun getTextView(): TextView {
        return valueView
    }

    /**
     * Inflation and listener wiring must happen first, because the title setter and the later
     * findViewById calls need the child views. Missing attributes fall back to plain text input,
     * the next IME action, a hidden second icon and no practical length limit.
     */
    private fun initFromAttributes(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.titled_text_view_layout, this)
        findViewById<ImageView>(R.id.firstAction).setOnClickListener(this)
        findViewById<ImageView>(R.id.secondAction).setOnClickListener(this)

        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TitledEditText)

        this.title = a.getString(R.styleable.TitledEditText_text)
        this.hint = a.getString(R.styleable.TitledEditText_android_hint)
        val inputType = a.getInt(R.styleable.TitledEditText_android_inputType, InputType.TYPE_CLASS_TEXT)
        val imeOption = a.getInt(R.styleable.TitledEditText_imeOptions, EditorInfo.IME_ACTION_NEXT)
        val gravity = a.getInt(R.styleable.TitledEditText_android_gravity, 0)
        val password = a.getBoolean(R.styleable.TitledEditText_isPassword, false)
        val background = a.getResourceId(R.styleable.TitledEditText_android_background, 0)
        val secondAction = a.getInt(R.styleable.TitledEditText_secondActionVisibility, View.GONE)
        val maskText = a.getBoolean(R.styleable.TitledEditText_maskText, false)
        this.mmYyDateFormat = a.getBoolean(R.styleable.TitledEditText_mmYyDate, false)
        val maxLength = a.getInt(R.styleable.TitledEditText_android_maxLength, Int.MAX_VALUE)
        a.recycle()

        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<FrameLayout>(R.id.textContainer).addView(createValueView(context, hint, inputType, maxLength, imeOption, gravity, background))

        // The password flag wins over maskText; both end up with SHOW_PASSWORD and the eye icon on
        // the first action, but only the password path records the flag.
        if (password)
            setPasswordView(password)
        else setMasked(maskText)

        // The raw attribute value is used as a View visibility constant, GONE when absent.
        findViewById<ImageView>(R.id.secondAction).visibility = secondAction
    }

    private fun setMasked(maskText: Boolean) {
        if (maskText)
            configureFirstAction(SupportedActions.SHOW_PASSWORD, R.drawable.ic_eye)
    }

    fun updateStrength() {
        // Rates the current text; nothing calls this automatically when the text changes.
        findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).updatePasswordStrength(getTextView().text.toString())
    }

    fun resetStrengthIndicator() {
        findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).resetStrength()
    }

    /**
     * Intentionally empty; the callback is accepted but nothing reacts to strength changes.
     */
    override fun onPasswordStrengthChanged() {

    }

    /**
     * Shows the full value as plain text in a dismissable dialog, which togglePasswordVisibility
     * uses when a disabled field is too narrow to show it.
     */
    fun showTextDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(true)
        builder.setMessage(getTextView().text.toString())
        builder.setNegativeButton(context.getString(com.lanretro.idsc.api.R.string.ok), null)
        builder.show()
    }

    fun setError(message: Int) {
        // TextView.setError with a drawable needs the drawable's bounds set, hence sizing it to
        // its intrinsic size first.
        val dr = IconUtils.instance.getDrawableById(context, R.drawable.ic_error)
        dr?.setBounds(0, 0, dr.intrinsicWidth, dr.intrinsicHeight)
        getTextView().setError(context.getString(message), dr)
    }

    /**
     * Reuses the error popup to show an informational message with a different icon.
     */
    fun setInfo(message: Int) {
        val dr = IconUtils.instance.getDrawableById(context, R.drawable.ic_passwords)
        dr?.setBounds(0, 0, dr.intrinsicWidth, dr.intrinsicHeight)
        getTextView().setError(context.getString(message), dr)
    }

    private fun setPasswordView(password: Boolean) {
        this.password = password
        if (password)
            configureFirstAction(SupportedActions.SHOW_PASSWORD, R.drawable.ic_eye)
        else {
            // Only reached when a caller passes false, hiding both the strength indicator and the
            // first icon.
            findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).visibility = View.GONE
            findViewById<ImageView>(R.id.firstAction).visibility = View.GONE
        }
    }

    /**
     * A gravity or background of 0 means the attribute was absent and the inflated layout's own
     * value is kept. The length filter array replaces any filters the layout defined.
     */
    open fun createValueView(context: Context, hint: String?, inputType: Int, maxLength: Int, imeOption: Int,
                        gravity: Int, background: Int): View {
        val v = View.inflate(context, R.layout.custom_value_view, null)
        valueView = v.findViewById(R.id.tvValue) as TextView
        valueView.hint = hint
        valueView.inputType = inputType
        valueView.imeOptions = imeOption
        if (gravity != 0)
            valueView.gravity = gravity
        valueView.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        if (background != 0)
            valueView.background = IconUtils.instance.getDrawableById(context, background)

        return v
    }

    /**
     * Sets the first action - at the moment the options are SHOW_PASSWORD or COPY
     */
    fun setFirstAction(action: SupportedActions) {
        // Uses configureFirstAction's defaults, so the icon resets to the eye and any earlier
        // first-action listener is cleared, even for COPY.
        this.configureFirstAction(action)
    }

    fun setFirstActionImageResource(resId: Int) {
        findViewById<ImageView>(R.id.firstAction).setImageDrawable(IconUtils.instance.getDrawableById(context, resId))
    }

    fun setSecondAction(action: SupportedActions) {
        // With no icon passed, the current second icon stays but any earlier listener is cleared.
        configureSecondAction(action)
    }

    fun setSecondActionVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.secondAction).visibility = visibility
    }

    fun setMmYyDateFormat(mmYyDateFormat: Boolean) {
        this.mmYyDateFormat = mmYyDateFormat
    }

    fun setPassword(password: Boolean) {
        this.password = password
    }

    fun copyText() {
        // Empty text is never copied, so the clipboard keeps its previous content.
        if (getTextView().text.toString().isNotEmpty()) {
            ClipboardHelper.copyToClipboard(context, getTextView().text.toString(), copyLabel)
        }
    }

    fun configureSecondAction(action: SupportedActions, @DrawableRes icon: Int? = null, clickListener: View.OnClickListener? = null) {
        // OTHER keeps the previously stored action, so both run on click: after
        // configureSecondAction(COPY) then configureSecondAction(OTHER, icon, l), a tap calls l
        // and then copies the text.
        if (action != SupportedActions.OTHER) {
            this.secondAction = action
        }
        findViewById<ImageView>(R.id.secondAction).visibility = View.VISIBLE
        icon?.let { findViewById<ImageView>(R.id.secondAction).setImageDrawable(IconUtils.instance.getDrawableById(context, it)) }
        this.secondActionListener = clickListener
    }

    fun setSecondCopyAction(labelResource: Int, secondActionListener: OnClickListener?) {
        this.secondAction = SupportedActions.COPY
        findViewById<ImageView>(R.id.secondAction).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.secondAction).setImageDrawable(IconUtils.instance.getDrawableById(context, R.drawable.ic_copy))
        // Resolves the label now from a string resource id; an invalid id makes getString throw.
        this.copyLabel = getContext().getString(labelResource)
        this.secondActionListener = secondActionListener
    }

    fun setFirstCopyAction(labelResource: Int, firstActionListener: OnClickListener?) {
        this.firstAction = SupportedActions.COPY
        findViewById<ImageView>(R.id.firstAction).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.firstAction).setImageDrawable(IconUtils.instance.getDrawableById(context, R.drawable.ic_copy))
        this.copyLabel = getContext().getString(labelResource)
        this.firstActionListener = firstActionListener
    }

    fun configureFirstAction(action: SupportedActions, @DrawableRes icon: Int = R.drawable.ic_eye, clickListener: View.OnClickListener? = null) {
        if (action != SupportedActions.OTHER) {
            this.firstAction = action
        }
        findViewById<ImageView>(R.id.firstAction).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.firstAction).setImageDrawable(IconUtils.instance.getDrawableById(context, icon))
        this.firstActionListener = clickListener
    }


    /**
     * The caller's listener runs before the built-in action, so it sees the text still masked or
     * unmasked as before the tap.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.firstAction -> {
                firstActionListener?.onClick(view)
                handleAction(firstAction)
            }
            R.id.secondAction -> {
                secondActionListener?.onClick(view)
                handleAction(secondAction)
            }
        }
    }

    fun handleAction(action: SupportedActions?) {
        when (action) {
            SupportedActions.COPY -> {
                copyText()
            }
            SupportedActions.SHOW_PASSWORD -> {
                togglePasswordVisibility()
            }
            else -> {
                //nothing
            }
        }
    }

    open fun togglePasswordVisibility() {
        var originalTextWidth = 0f
        var fullTextIsVisible = true
        // A null transformation method means the text is currently shown, so this branch masks it
        // and restores the eye icon.
        if (getTextView().transformationMethod == null) {
            getTextView().transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.firstAction).setImageDrawable(IconUtils.instance.getDrawableById(context, R.drawable.ic_eye))
        } else {
            // Measures the real characters rather than the dots. For example, a 300 px wide view
            // holding text that measures 420 px: if the view is disabled, the dialog opens instead
            // of revealing the text inline.
            originalTextWidth = getTextView().paint.measureText(getTextView().text.toString(), 0, getTextView().text.toString().length)
            fullTextIsVisible = getTextView().width > originalTextWidth
            if (isEnabled || fullTextIsVisible) {
                getTextView().transformationMethod = null
                findViewById<ImageView>(R.id.firstAction).setImageDrawable(IconUtils.instance.getDrawableById(context, R.drawable.ic_eye_crossed))
            } else {
                showTextDialog()
            }
        }
    }


    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // Freezes only this layout's own state, so the inner views are not saved or restored by
        // id; several instances built from the same layout therefore cannot overwrite each other's
        // child state.
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Matches the save side so the inner views are never restored from a shared id.
        dispatchThawSelfOnly(container)
    }
}
