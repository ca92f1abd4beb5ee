/*
 * Declares element writes for a structure, each addressed by descriptor and element index; only
 * Int, String and serializable values have element writes.
 */
package qualalor

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

public interface CompositeEncoder {

    public fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int): Boolean

    public fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int)


    public fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String)

    /**
     * Nullable values use this method, whose serializer accepts T?, and non-null values use
     * encodeSerializableElement.
     */
    public fun <T : Any> encodeNullableSerializableElement(
            descriptor: SerialDescriptor,
            index: Int,
            serializer: SerializationStrategy<T?>,
            value: T?
    )

    public fun <T> encodeSerializableElement(
            descriptor: SerialDescriptor,
            index: Int,
            serializer: SerializationStrategy<T>,
            value: T
    )

}
