package com.dortano.core.common.util

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModule

/**
 * Contextual serializers for the types that the project's @Serializable models hold but that
 * kotlinx.serialization does not know.
 */
object SerializersModuleProvider {
    fun provide(): SerializersModule = SerializersModule {
        contextual(UUID::class, UuidSerializer)
    }
}

/**
 * A UUID travels as its text form, as the server's uuid columns read and write it.
 */
object UuidSerializer : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("java.util.UUID", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())

    /**
     * UUID.fromString throws on text that is not a UUID, so decoding fails instead of yielding
     * null.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
