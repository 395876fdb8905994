/*
 * Writes a PointF as a two-element list of floats through the library's list serializer, and
 * builds a PointF from the first two elements of a decoded list.
 */
package serializers

import android.graphics.PointF
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

/** A point as the JSON array [x, y]. */
object PointFSerializer : KSerializer<PointF> {
    private val floats = serializer<List<Float>>()

    override val descriptor: SerialDescriptor = SerialDescriptor("android.graphics.PointF", floats.descriptor)

    override fun serialize(encoder: Encoder, value: PointF) = encoder.encodeSerializableValue(floats, listOf(value.x, value.y))

    /**
     * A list shorter than two elements throws IndexOutOfBoundsException; any extra elements are
     * ignored.
     */
    override fun deserialize(decoder: Decoder): PointF = decoder.decodeSerializableValue(floats).let { PointF(it[0], it[1]) }
}
