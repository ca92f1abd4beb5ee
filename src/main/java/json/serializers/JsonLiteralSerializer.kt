/*
 * Reads one JSON element through the JSON decoder and returns it only when it is a JsonLiteral,
 * and fails otherwise.
 */
package json.serializers

import kotlinx.serialization.b_2
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.internal.JsonDecodingException
import qualalor.Decoder

object JsonLiteralSerializer : b_2<JsonLiteral> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlinx.serialization.json.JsonLiteral", PrimitiveKind.i_2)

    override fun deserialize(decoder: Decoder): JsonLiteral {
        val element = decoder.requireJsonDecoder().decodeJsonElement()
        // The whole element is already consumed at this point, so a rejected object or array is
        // not left in the input. The error carries offset -1 and the element's text.
        if (element !is JsonLiteral)
            throw JsonDecodingException(-1,
                    "Unexpected JSON element, expected JsonLiteral, had ${element::class}", element.toString())
        return element
    }
}
