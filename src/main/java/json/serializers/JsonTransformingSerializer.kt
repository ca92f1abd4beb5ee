/*
 * Decodes a T in two passes. It reads the input as a JsonElement tree and lets a subclass rewrite
 * that tree, then decodes the result with the wrapped serializer through the same Json instance.
 * The descriptor is the wrapped serializer's own.
 */
package json.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

abstract class JsonTransformingSerializer<T : Any>(private val tSerializer: KSerializer<T>) : KSerializer<T> {
    final override fun deserialize(decoder: Decoder): T {
        // The cast throws ClassCastException for any decoder that is not a JsonDecoder.
        val jsonDecoder = decoder as JsonDecoder
        val element = jsonDecoder.decodeJsonElement()
        return jsonDecoder.json.decodeFromJsonElement(tSerializer, transformDeserialize(element))
    }

    abstract fun transformDeserialize(element: JsonElement): JsonElement

    override val descriptor: SerialDescriptor
        get() = tSerializer.descriptor
}
