/*
 * Declares a three-argument function type whose invoke returns R.
 */
package app.functional

import kotlin.Function as Invocable

interface Function3<in P1, in P2, in P3, out R> : Invocable<R> {

    fun invoke(first: P1, second: P2, third: P3): R
}
