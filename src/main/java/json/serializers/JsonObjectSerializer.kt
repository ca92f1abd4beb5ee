/*
 * Decodes a JSON object by reading it as a map from String keys to JsonElement values and wrapping
 * that map in JsonObject. Its descriptor forwards shape, element names and kind to that same map
 * serializer's descriptor and swaps in only the JsonObject serial name. The described structure
 * therefore matches what deserialize actually reads.
 */
package json.serializers

import kotlinx.serialization.b_2
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import serialbuiltins.mapSerializer
import serialbuiltins.serializer
import qualalor.Decoder

object JsonObjectSerializer : b_2<JsonObject> {
    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder.verify()
        // A fresh map serializer is built on each call. Keys use String.serializer(), and each
        // value goes through JsonElementSerializer.
        return JsonObject(mapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    // Describes a String-to-JsonElement map under the JsonObject serial name.
    object JsonObjectDescriptor : SerialDescriptor {
        private val delegate = mapSerializer(String.serializer(), JsonElementSerializer).descriptor

        /**
         * This is the only member not forwarded to delegate; every other member reports the map's
         * layout.
         */
        override val serialName = "kotlinx.serialization.json.JsonObject"

        override val isInline: Boolean
            get() = delegate.isInline
        override val isNullable: Boolean
            get() = delegate.isNullable
        override val annotations: List<Annotation>
            get() = delegate.annotations
        override val elementsCount: Int
            get() = delegate.elementsCount
        override val kind: SerialKind
            get() = delegate.kind

        override fun getElementAnnotations(index: Int): List<Annotation> = delegate.getElementAnnotations(index)
        override fun getElementDescriptor(index: Int): SerialDescriptor = delegate.getElementDescriptor(index)
        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)
        override fun getElementName(index: Int): String = delegate.getElementName(index)
        override fun isElementOptional(index: Int): Boolean = delegate.isElementOptional(index)
    }
}
