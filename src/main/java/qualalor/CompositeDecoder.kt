/*
 * Declares reads for the elements of a structure, each addressed by the structure's descriptor and
 * the element's index. It also declares the calls that drive a structure: decodeElementIndex gives
 * the index of the next element and endStructure closes the structure.
 */
package qualalor

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.modules.SerializersModule

public interface CompositeDecoder {
    public val serializersModule: SerializersModule
    public fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean
    public fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte
    public fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short
    public fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char
    public fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int
    public fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long
    public fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float
    public fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double
    public fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String
    /**
     * AbstractDecoder passes previousValue on but ignores it unless decodeSerializableWithDefault
     * is overridden.
     */
    public fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T?

    public fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T? = null
    ): T

    public fun endStructure(descriptor: SerialDescriptor)

    /**
     * Defaults to false, and AbstractDecoder does not override it.
     */
    public fun decodeSequentially(): Boolean = false

    public fun decodeElementIndex(descriptor: SerialDescriptor): Int

    /**
     * Defaults to -1, and AbstractDecoder leaves it unchanged.
     */
    public fun decodeCollectionSize(descriptor: SerialDescriptor): Int = -1
}
