/*
 * Resolves identifiers for Identifiable items; EMPTY is one shared DefaultIdentifiableResolver
 * instance held by the companion.
 */
package app.items

import app.resolvers.DefaultIdentifiableResolver

interface IdentifiableResolver<T: Identifiable> {
    fun resolveAll(items: List<T>): MutableList<T>
    fun identifierOf(item: T): Long

    companion object {
        @JvmField
        val EMPTY: IdentifiableResolver<out Identifiable> = DefaultIdentifiableResolver()
    }
}
