/*
 * Immutable holder for a single enabled flag.
 */
package app.logout

class BooleanState(val enabled: Boolean)
