package app.reflect

import app.functional.Function0

/**
 * A Property that can also be used as a Function0. get() returns its value.
 */
interface PropertyAccessor<V> : Property<V>, Function0<V> {

    val builder: Builder<V>

    operator fun get(): V

    interface Builder<V> : FunctionMetadata<V>, Function0<V>
}
