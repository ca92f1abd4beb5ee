package com.brarilia.connect

/**
 * Persistence strategy used by the [ConnectClient].
 */
interface Store<T> {
    fun hasValue(): Boolean
    fun save(value: T)
    /**
     * Returns null when nothing is stored; TokenPersist ignores the argument.
     */
    fun load(nothing: T? = null): T?
    fun clear(): Boolean
}
