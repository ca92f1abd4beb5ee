/*
 * Declares a no-argument function type returning R, extending kotlin.Function.
 */
package app.functional

import kotlin.Function as Invocable

interface Function0<out R> : Invocable<R> {

    fun invoke(): R
}
