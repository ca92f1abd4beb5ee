/*
 * A compound view that shows one line of text with optional copy, generate-password and
 * go-to-website icons beside it. The constructor inflates the layout, wires the three icons to
 * this view's onClick, then applies styled attributes for the text, masking and icon visibility.
 * Clicks are forwarded to an optional ClickListener, and copy also writes the current text to the
 * clipboard. Child views are looked up once and then served from viewCache.
 */
package com.brarilia.passwordmanager.securityStatus.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.ClipboardHelper
import mask.MaskingTransformationMethod

open class ActionableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * The default empty bodies let a listener override only the actions it cares about.
     */
    interface ClickListener {
        fun onCopy() {}
        fun onGeneratePassword() {}
        fun onGotoWebsite() {}
    }

    private var initialText: String? = null
    var clickListener: ClickListener? = null
    /**
     * Stays Int.MAX_VALUE unless the view is a password view, in which case setPasswordView
     * replaces it with a width-based estimate.
     */
    var charsPerLine: Int = Int.MAX_VALUE
    private var copyLabel: String? = null

    /**
     * Cached entries are never cleared, so they stay correct only while the inflated children are
     * not replaced.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, R.layout.view_actionable_text_view, this)

        findViewCached<ImageView>(R.id.ivCopy)!!.setOnClickListener(this)
        findViewCached<ImageView>(R.id.ivGeneratePassword)!!.setOnClickListener(this)
        findViewCached<ImageView>(R.id.ivGotoWebsite)!!.setOnClickListener(this)

        // Reads values by position in the ActionableTextView styleable array; the three visibility
        // values default to View.GONE, so an icon stays hidden unless its attribute is set.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionableTextView)
        initialText = typedArray.getString(5)
        val isPasswordView = typedArray.getBoolean(4, false)
        val showCopy = typedArray.getInt(1, View.GONE)
        val showGeneratePassword = typedArray.getInt(2, View.GONE)
        val showGotoWebsite = typedArray.getInt(3, View.GONE)
        copyLabel = typedArray.getString(0)
        // Recycled only after every value has been copied into locals or fields.
        typedArray.recycle()
        findViewCached<TextView>(R.id.textView)!!.run {
            text = initialText
        }
        setPasswordView(isPasswordView)

        findViewCached<ImageView>(R.id.ivCopy)!!.visibility = showCopy
        findViewCached<ImageView>(R.id.ivGeneratePassword)!!.visibility = showGeneratePassword
        findViewCached<ImageView>(R.id.ivGotoWebsite)!!.visibility = showGotoWebsite
    }

    private fun setPasswordView(isPasswordView: Boolean) {
        if (isPasswordView) {
            // Example: on a screen 1080 px wide with a measured 'a' width of 24.0 px, the
            // Int/Float division gives 45.0 and charsPerLine becomes 45. The estimate uses the
            // full display width, not this view's own width.
            val charWidth = getTextView().paint.measureText("a",0,1)
            val displayWidth = resources.displayMetrics.widthPixels

            charsPerLine = Math.floor((displayWidth / charWidth).toDouble()).toInt()

            findViewCached<TextView>(R.id.textView)!!.run {
                transformationMethod = MaskingTransformationMethod()
                typeface = Typeface.MONOSPACE
            }
        }
    }

    /**
     * The return inside getOrPut's lambda leaves the whole function when the view is missing, so a
     * null result is never cached and a later call looks the id up again. The cast is unchecked,
     * so asking for the wrong T fails where the caller uses the view, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T? {
        return viewCache.getOrPut(id) {
            findViewById<T>(id) ?: return null
        } as T
    }

    fun copyTextToClipboard() {
        ClipboardHelper.copyToClipboard(context, getTextView().text.toString(), copyLabel)
    }

    var text: String
        get() = getTextView().text.toString()
        set(value) {
            getTextView().text = value
        }

    open fun getTextView(): TextView = findViewCached(R.id.textView)!!

    /**
     * On copy the listener is told before the text is copied, so it runs while the clipboard still
     * holds its earlier content.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivCopy -> {
                clickListener?.onCopy()
                copyTextToClipboard()
            }
            R.id.ivGotoWebsite -> clickListener?.onGotoWebsite()
            R.id.ivGeneratePassword -> clickListener?.onGeneratePassword()
        }
    }

    fun setGotoWebsiteVisibility(visibility: Int) {
        findViewCached<ImageView>(R.id.ivGotoWebsite)!!.visibility = visibility
    }

    fun setTitle(title: String) {
        findViewCached<TextView>(R.id.textView)!!.run {
            text = title
        }
    }
}
