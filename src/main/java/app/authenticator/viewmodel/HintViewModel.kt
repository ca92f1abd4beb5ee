/*
 * Holds one flag saying whether hints show; it starts true.
 */
package app.authenticator.viewmodel

import androidx.lifecycle.ViewModel

internal class HintViewModel : ViewModel() {
    var showHints: Boolean = true
}
