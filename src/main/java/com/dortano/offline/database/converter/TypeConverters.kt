package com.dortano.offline.database.converter

import androidx.room.TypeConverter
import com.dortano.core.common.STORAGE_SCALE
import com.dortano.core.common.toStorageScale
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.TicketStatus
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

/**
 * How the cache stores its values, exactly as the search binds them: ids as UUID text, amounts as
 * a Long at the storage scale, instants as fixed-width UTC text so that text order is time order.
 */
class TypeConverters {
    /**
     * The wrapper binds as the same UUID text as its bare value, so the search can compare it with
     * a plain id.
     */
    fun encode(id: CommodityId?): String? = encode(id?.value)

    fun encode(id: CategoryId?): String? = encode(id?.value)

    companion object {
        // Nine fraction digits always, so every stored instant has the same width and text
        // comparison in the search follows time order.
        private val INSTANT_TEXT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC)

        @TypeConverter
        fun encode(id: UUID?): String? = id?.toString()

        @TypeConverter
        fun decodeUuid(text: String?): UUID? = text?.let(UUID::fromString)

        @TypeConverter
        fun encode(status: TicketStatus?): String? = status?.name

        // A name that is not a TicketStatus throws instead of decoding to null.
        @TypeConverter
        fun decodeStatus(text: String?): TicketStatus? = text?.let(TicketStatus::valueOf)

        @TypeConverter
        fun encode(instant: Instant?): String? = instant?.let { INSTANT_TEXT.format(it.toJavaInstant()) }

        @TypeConverter
        fun decodeInstant(text: String?): Instant? = text?.let(Instant::parse)

        /** 2.5 is stored as 25000. */
        @TypeConverter
        fun encode(amount: BigDecimal?): Long? = amount?.toStorageScale()?.moveDecimalPoint(STORAGE_SCALE)?.longValue()

        // The inverse of encode: 25000 moves back by STORAGE_SCALE places to 2.5.
        @TypeConverter
        fun decodeDecimal(stored: Long?): BigDecimal? = stored?.let { BigDecimal.fromLong(it).moveDecimalPoint(-STORAGE_SCALE) }
    }
}
