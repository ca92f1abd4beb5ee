/*
 * Declares a two-argument function type whose invoke returns R.
 */
package app.functional

import kotlin.Function as Invocable

interface Function2<in P1, in P2, out R> : Invocable<R> {

    fun invoke(first: P1, second: P2): R
}
