/*
 * Reads one JSON element and returns it when it is any JsonPrimitive, so JsonLiteral values and
 * other primitive subclasses both pass.
 */
package json.serializers

import kotlinx.serialization.b_2
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.internal.JsonDecodingException
import qualalor.Decoder

object JsonPrimitiveSerializer : b_2<JsonPrimitive> {
    override val descriptor: SerialDescriptor = buildSerialDescriptor("kotlinx.serialization.json.JsonPrimitive",
            PrimitiveKind.i_2)

    override fun deserialize(decoder: Decoder): JsonPrimitive {
        val element = decoder.requireJsonDecoder().decodeJsonElement()
        // Objects and arrays fail here after the element has been fully read, and the exception
        // carries offset -1 and the element's text.
        if (element !is JsonPrimitive)
            throw JsonDecodingException(-1,
                    "Unexpected JSON element, expected JsonPrimitive, had ${element::class}", element.toString())
        return element
    }
}
