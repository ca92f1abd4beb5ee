/*
 * Holds a tag and an enabled flag, false by default.
 */
package app.items

class Logger2(@JvmField val tag: String) {
    @JvmField
    var enabled=false

    fun isEnabled() = enabled

    fun log(message: String) {
        // produces no output
    }
}
