/*
 * Combines Kotlin's KProperty with a zero-argument function, adding get() and a Builder.
 */
package app.reflect

import app.functional.Function0
import kotlin.reflect.KProperty as Property

interface PropertyAccessor<V> : Property<V>, Function0<V> {

    val builder: Builder<V>

    fun get(): V

    interface Builder<V> : FunctionMetadata<V>, Function0<V>
}
