package com.dortano.core.common

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.decimal.RoundingMode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** Decimal places that stored amounts keep. */
const val STORAGE_SCALE = 4L

/** Rounds to the storage scale, half away from zero, as every stored decimal is. */
fun BigDecimal.toStorageScale(): BigDecimal =
    roundToDigitPositionAfterDecimalPoint(STORAGE_SCALE, RoundingMode.ROUND_HALF_AWAY_FROM_ZERO)

/**
 * This is the same as toStorageScale. Examples: 1.23456 becomes 1.2346, and -0.00005 becomes
 * -0.0001.
 */
fun normalize(value: BigDecimal): BigDecimal = value.toStorageScale()

/**
 * A decimal the client can serialize: written as its plain text, read from a JSON number or text.
 */
@Serializable(with = SerializableDecimal.Serializer::class)
data class SerializableDecimal(val value: BigDecimal) {
    object Serializer : KSerializer<SerializableDecimal> {
        /**
         * The descriptor is STRING, so values are always written as text, even though reading also
         * accepts a JSON number.
         */
        override val descriptor = PrimitiveSerialDescriptor("SerializableDecimal", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: SerializableDecimal) =
            encoder.encodeString(value.value.toStringExpanded())

        override fun deserialize(decoder: Decoder): SerializableDecimal {
            // In JSON, the element's content is taken whether it is a number or quoted text, so
            // 12.5 and "12.5" both parse. Other formats must give a string.
            val text = (decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content ?: decoder.decodeString()
            return SerializableDecimal(BigDecimal.parseString(text))
        }
    }
}
