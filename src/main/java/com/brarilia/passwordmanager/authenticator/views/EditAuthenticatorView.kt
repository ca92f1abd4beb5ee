/*
 * A card view that summarizes one authenticator entry and offers a single call-to-action that asks
 * the navigator to edit it. The constructor inflates the layout, wires the click and renders once.
 * At that point there is no authenticator yet, so the card starts hidden. setAuthenticator stores
 * the entry and renders again, while setNavigator only stores the navigator. Because loadIcon
 * reads the navigator's account when it runs, the navigator should be set before the authenticator
 * for the account's domain or label to be used.
 */
package com.brarilia.passwordmanager.authenticator.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.DomainUtils
import com.brarilia.passwordmanager.utils.IconUtils
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import app.authenticator.model.Authenticator
import app.account.VaultAccount
import java.util.Locale

class EditAuthenticatorView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var authenticator: Authenticator? = null
    private var navigator: AuthenticatorNavigator? = null

    /**
     * Each lazy lookup runs findViewById on first access, so the views are looked up only after
     * init has inflated the layout into this view.
     */
    private val layout: View by lazy { findViewById<View>(R.id.authenticatorLayout) }
    private val ctaText: TextView by lazy { findViewById<TextView>(R.id.ctaText) }
    private val serviceText: TextView by lazy { findViewById<TextView>(R.id.tvService) }
    private val usernameText: TextView by lazy { findViewById<TextView>(R.id.tvUsername) }
    private val icon: ImageView by lazy { findViewById<ImageView>(androidx.media.R.id.icon) }
    private val placeholderIcon: TextView by lazy { findViewById<TextView>(R.id.placeholderIcon) }

    init {
        // Inflating must come before updateContent, because every view that updateContent touches
        // is a child of this inflated layout; attachToRoot true adds those children directly under
        // this FrameLayout.
        LayoutInflater.from(context).inflate(2131558431, this, true)

        findViewById<View>(R.id.ctaView).setOnClickListener(::handleClick)
        updateContent()
    }

    private fun handleClick(view: View) {
        onEditClick()
    }

    /**
     * Passing null hides the card and switches the call-to-action text; a non-null value shows the
     * card and reloads its icon.
     */
    fun setAuthenticator(authenticator: Authenticator?) {
        this.authenticator = authenticator
        updateContent()
    }

    /**
     * Nothing is re-rendered here, so a navigator set after setAuthenticator only affects the icon
     * on the next update.
     */
    fun setNavigator(navigator: AuthenticatorNavigator) {
        this.navigator = navigator
    }

    private fun loadIcon() {
        // Falls back from the account's domain to its label, then to a domain derived from the service name.
        var domain: String? = navigator?.account?.domain
        if (domain.isNullOrEmpty()) {
            domain = navigator?.account?.label
        }
        if (domain.isNullOrEmpty()) {
            domain = DomainUtils.getTld(authenticator?.service)
        }

        // With no domain from any source, a fixed image resource replaces both the network icon
        // and the letter placeholder.
        if (domain.isNullOrEmpty()) {
            icon.visibility = View.VISIBLE
            icon.setImageResource(2131231050)
            placeholderIcon.visibility = View.INVISIBLE
        } else {
            // The letter placeholder stays visible while the network icon loads; the callback
            // swaps it for the icon on success and keeps it on failure.
            icon.visibility = View.INVISIBLE
            placeholderIcon.visibility = View.VISIBLE
            setPlaceholderLetter(domain)
            GlideImageLoader(context).setUrl(IconUtils.getIconUrl(domain)).setCallback(object : ImageLoadCallback {
                override fun onResourceReady(bitmap: Bitmap?) {
                    icon.visibility = View.VISIBLE
                    placeholderIcon.visibility = View.INVISIBLE
                }

                override fun onLoadFailed() {
                    icon.visibility = View.INVISIBLE
                    placeholderIcon.visibility = View.VISIBLE
                }
            }).loadInto(icon)
        }
    }

    private fun onEditClick() {
        navigator?.edit()
    }

    private fun setPlaceholderLetter(domain: String) {
        // This is only called with a non-empty domain, so there is always a first character; for
        // example, "github.com" gives "G".
        val firstLetter = domain.substring(0, 1).uppercase(Locale.getDefault())
        placeholderIcon.text = firstLetter
        placeholderIcon.setBackgroundColor(IconUtils.getColorById(context, 2131100019))
    }

    private fun updateContent() {
        if (authenticator != null) {
            layout.visibility = View.VISIBLE

            ctaText.text = context.getString(2131886684)
            // The !! relies on the null check above still holding, since this field is only
            // reassigned by setAuthenticator.
            serviceText.text = authenticator!!.service
            usernameText.text = authenticator!!.username

            loadIcon()
        } else {
            layout.visibility = View.GONE

            ctaText.text = context.getString(2131887113)
        }
    }

    /**
     * edit() is called on each click, and account supplies the domain and label that loadIcon
     * tries before the service name.
     */
    interface AuthenticatorNavigator {
        fun edit()
        val account: VaultAccount?
    }
}
