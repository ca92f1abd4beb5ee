/*
 * Exposes a JsonFormat's internalState to callers as an extension function.
 */
package json.serializers

import kotlinx.serialization.json.internal.f_2

fun JsonFormat.asJsonDecoder(): f_2 = this.internalState
