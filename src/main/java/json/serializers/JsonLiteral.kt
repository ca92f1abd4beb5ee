/*
 * Holds one JSON scalar as text plus a flag saying whether it was a string. Equality, hashing and
 * printing are all built from those two values.
 */
package json.serializers

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.internal.printQuoted

class JsonLiteral internal constructor(body: Any, val isString: Boolean): JsonPrimitive() {
    override val content = body.toString()

    /**
     * Checks whether [other] is equal to this literal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as JsonLiteral

        if (isString != other.isString) return false
        if (content != other.content) return false

        return true
    }

    override fun hashCode(): Int {
        var result = isString.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    /**
     * String literals are wrapped in quotes by printQuoted, and other literals print raw, so
     * content 42 with isString false prints as 42.
     */
    override fun toString(): String = if (isString) buildString { printQuoted(content) } else content
}
