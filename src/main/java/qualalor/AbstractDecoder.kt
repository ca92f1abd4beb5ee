/*
 * Lets one decoder serve both single-value reads and structured reads. Each typed element read
 * ignores its descriptor and index and forwards to the matching single-value read. Subclasses
 * therefore implement only the flat decodeX methods and the structure members this class leaves
 * abstract. Serializable elements, nullable or not, go through decodeSerializableWithDefault,
 * which by default ignores the previous value and calls decodeSerializableValue.
 */
package qualalor

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

public abstract class AbstractDecoder : Decoder, CompositeDecoder {
    public abstract override fun decodeBoolean(): Boolean

    public abstract override fun decodeByte(): Byte

    public abstract override fun decodeShort(): Short

    public abstract override fun decodeChar(): Char

    public abstract override fun decodeInt(): Int

    public abstract override fun decodeLong(): Long

    public abstract override fun decodeFloat(): Float

    public abstract override fun decodeDouble(): Double

    public abstract override fun decodeString(): String

    public abstract override fun decodeNull(): Nothing?

    public abstract override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T

    /**
     * These forwards are final, so element reads cannot drift from their single-value
     * counterparts; overriding decodeBoolean and the others changes both.
     */
    public final override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean =
        decodeBoolean()

    public final override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte =
        decodeByte()

    public final override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short =
        decodeShort()

    public final override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char =
        decodeChar()


    public final override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int =
        decodeInt()


    public final override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long =
        decodeLong()


    public final override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float =
        decodeFloat()


    public final override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double =
        decodeDouble()


    public final override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String =
        decodeString()

    public final override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T? {
        // A nullable descriptor short-circuits the check, so no not-null mark is read and the
        // deserializer handles null itself; otherwise a false mark yields decodeNull().
        return if (deserializer.descriptor.isNullable || decodeNotNullMark()) {
            decodeSerializableWithDefault(deserializer, previousValue)
        } else decodeNull()
    }

    /**
     * This is the one hook for combining with previousValue; the default discards it.
     */
    public open fun <T> decodeSerializableWithDefault(
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T {
        return decodeSerializableValue(deserializer)
    }

    /**
     * Non-null elements take the same path, so overriding decodeSerializableWithDefault covers
     * both kinds.
     */
    public final override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T =
        decodeSerializableWithDefault(deserializer, previousValue)

    // -------- Nullability support --------
    public abstract override fun decodeNotNullMark(): Boolean
}
