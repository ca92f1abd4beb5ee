/*
 * Declares single-value reads, with beginStructure handing structured data off to a
 * CompositeDecoder; AbstractDecoder implements this together with CompositeDecoder.
 */
package qualalor

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

public interface Decoder {

    public fun decodeBoolean(): Boolean
    public fun decodeByte(): Byte
    public fun decodeShort(): Short
    public fun decodeChar(): Char
    public fun decodeInt(): Int
    public fun decodeLong(): Long
    public fun decodeFloat(): Float
    public fun decodeDouble(): Double
    public fun decodeString(): String
    public fun decodeEnum(descriptor: SerialDescriptor): Int
    public fun decodeNull(): Nothing?
    public fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder
    /**
     * AbstractDecoder reads this mark before a nullable element whose descriptor is not nullable,
     * and calls decodeNull when the mark is false.
     */
    public fun decodeNotNullMark(): Boolean
    public fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T
}
