/*
 * Insert bodies for items, packages and tickets. The item and package bodies use the typed id
 * classes, which encode as bare UUID text, while the ticket body uses raw UUIDs.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.PackageId
import com.dortano.core.model.StoreId
import com.dortano.core.model.TicketId
import com.dortano.core.model.weight.WeightUnit
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The rows that the item, package and ticket sources insert; the server fills in the rest.

@Serializable
data class CreateItem(
    @SerialName("account_id") val storeId: StoreId,
    @SerialName("id") val itemId: ItemId,
    @SerialName("ticket_id") val ticketId: TicketId?,
    val unit: WeightUnit,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * Sends no account_id, unlike CreateItem.
 */
@Serializable
data class CreatePackage(
    @SerialName("id") val packageId: PackageId,
    @SerialName("commodity_id") val commodityId: CommodityId,
    @SerialName("created_at") val createdAt: Instant,
)

/**
 * Has no id field, unlike the item and package bodies.
 */
@Serializable
data class CreateTicket(
    @SerialName("customer_id") @Contextual val customerId: UUID,
    @SerialName("vehicle_id") @Contextual val vehicleId: UUID,
    @SerialName("scheduled_at") val scheduledAt: Instant,
)
