package com.brarilia.passwordmanager.ui

import android.graphics.Rect
import android.view.View

/**
 * Find keyboard in screen view
 * @param rootView View on which need to check
 * @param keyboardListener Notifies result of keyboard is visible or not
 */
class KeyboardVisibilityDetector(private val rootView: View, private val keyboardListener: KeyboardVisibilityListener) {

    private var keyboardShown: Boolean = false

    private fun checkKeyboardState() {
        val r = Rect()

        this.rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = r.bottom
        val rootViewHeight = this.rootView.rootView.height
        val heightDiff = rootViewHeight - screenHeight

        // The keyboard counts as shown when the gap is over a quarter of the root height. Example:
        // root 2000, bottom 1400, gap 600 > 500, so shown.
        val isShown = heightDiff > rootViewHeight / 4

        // Reports only transitions, not every layout pass.
        if (isShown != keyboardShown) {
            keyboardShown = isShown
            keyboardListener.onVisibilityChanged(keyboardShown)
        }
    }

    /**
     * Listen device screen for keyboard is visible or not
     */
    fun registerLayoutListener() {
        // State is rechecked on every global layout pass.
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            checkKeyboardState()
        }
    }
}
