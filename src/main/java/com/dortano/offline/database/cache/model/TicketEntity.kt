/*
 * A cached ticket as the local search reads it. Through TypeConverters, status is stored as its
 * name and total as a Long at four decimal places, so 2.5 becomes 25000. Instants are stored as
 * fixed-width UTC text.
 */
package com.dortano.offline.database.cache.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dortano.core.model.TicketStatus
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * createdAt and updatedAt are required; the example sets both from one Clock reading.
 */
@Entity(tableName = "ticket")
data class TicketEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "account_id") val accountId: UUID,
    val status: TicketStatus,
    @ColumnInfo(name = "customer_id") val customerId: UUID? = null,
    @ColumnInfo(name = "commodity_id") val commodityId: UUID? = null,
    @ColumnInfo(name = "category_id") val categoryId: UUID? = null,
    @ColumnInfo(name = "serial_number") val serialNumber: String? = null,
    val description: String? = null,
    val total: BigDecimal? = null,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
    @ColumnInfo(name = "deleted_at") val deletedAt: Instant? = null,
    @ColumnInfo(name = "deleted_by_user_id") val deletedByUserId: UUID? = null,
)
