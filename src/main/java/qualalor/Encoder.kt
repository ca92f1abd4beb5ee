/*
 * Declares an encoder whose only calls address structures, and opening one returns a
 * CompositeEncoder.
 */
package qualalor

import kotlinx.serialization.descriptors.SerialDescriptor

public interface Encoder {


    public fun encodeElement(descriptor: SerialDescriptor, index: Int)

    public fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder

}
