package json.serializers

import kotlinx.serialization.b_2
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonElement
import qualalor.Decoder

abstract class JsonTransformingSerializer<T : Any>(private val tSerializer: b_2<T>) : b_2<T> {
    /**
     * Final so subclasses only reshape the tree: decode whole element, transform, then decode with
     * tSerializer.
     */
    final override fun deserialize(decoder: Decoder): T {
        val jsonDecoder = decoder.requireJsonDecoder()
        val element = jsonDecoder.decodeJsonElement()
        // Reuses the decoder's own json instance, so its configuration applies to the transformed
        // element.
        return jsonDecoder.json.decodeFromJsonElement(tSerializer, transformDeserialize(element))
    }

    abstract fun transformDeserialize(element: JsonElement): JsonElement

    /**
     * Reports tSerializer's schema, not the transformed shape.
     */
    override val descriptor: SerialDescriptor
        get() = tSerializer.descriptor
}
