package com.dortano.offline.database.cache.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.UUID

// The tables that the ticket search joins, with the columns it reads.

/** A weighed line of a ticket; [contamination] is a whole percent, [multiplier] divides the value. */
@Entity(tableName = "item")
data class ItemEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "ticket_id") val ticketId: UUID,
    @ColumnInfo(name = "commodity_id") val commodityId: UUID? = null,
    val gross: BigDecimal? = null,
    val tare: BigDecimal? = null,
    val deduction: BigDecimal? = null,
    val price: BigDecimal? = null,
    val contamination: Int? = null,
    val multiplier: Int = 1,
)

/**
 * Given and family names are separate columns. A full name is split into terms, and each term is
 * checked against both columns on its own.
 */
@Entity(tableName = "customer")
data class CustomerEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "given_names") val givenNames: String? = null,
    @ColumnInfo(name = "family_name") val familyName: String? = null,
)

/**
 * A joined commodity always has a name. A null button_name never satisfies LIKE, so that
 * alternative then matches nothing.
 */
@Entity(tableName = "commodity")
data class CommodityEntity(
    @PrimaryKey val id: UUID,
    val name: String,
    @ColumnInfo(name = "button_name") val buttonName: String? = null,
    @ColumnInfo(name = "category_id") val categoryId: UUID? = null,
)
