/*
 * Holds a process-wide flag that starts false and can only be switched on.
 */
package app.state

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object AppState {
    private val TAG = AppState::class.java.canonicalName
    var enabled = false
        private set

    fun enable() {
        enabled = true
    }
}
