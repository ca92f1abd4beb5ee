/*
 * Declares a four-argument function type whose invoke returns R.
 */
package app.functional

import kotlin.Function as Invocable

interface Function4<in P1, in P2, in P3, in P4, out R> : Invocable<R> {

    fun invoke(first: P1, second: P2, third: P3, fourth: P4): R

}
