/*
 * Declares a seven-parameter function type on kotlin.Function, without invoke.
 */
package app.functional

import kotlin.Function as Invocable

interface Function7<in P1, in P2, in P3, in P4, in P5, in P6, in P7, out R> : Invocable<R>
