package app.reflect

import kotlin.Function as Invocable
import kotlin.reflect.KCallable as Callable2

/**
 * Function modifier flags on top of Callable2 and Invocable. isSuspend overrides a member declared
 * by a parent interface.
 */
interface FunctionMetadata<R> : Callable2<R>, Invocable<R> {

    /**
     * Returns `true` if this function is external, `false` otherwise.
     */
    val isExternal: Boolean

    /**
     * Returns `true` if this function is _infix_, `false` otherwise.
     */
    val isInfix: Boolean

    /**
     * Returns `true` if this function is _inline_, `false` otherwise.
     */
    val isInline: Boolean

    /**
     * Returns `true` if this function is _operator_, `false` otherwise.
     */
    val isOperator: Boolean

    /**
     * Returns `true` if this function is _suspend_, `false` otherwise.
     */
    override val isSuspend: Boolean
}
