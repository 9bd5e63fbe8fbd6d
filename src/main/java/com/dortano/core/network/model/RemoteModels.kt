/*
 * Read models for the server's tables. A field with no default, such as modified_at on most
 * classes, must be present in every row or decoding fails, while the defaulted nullable fields may
 * be absent. modified_at together with id forms the keyset cursor that the paged fetches resume
 * from; the tests pass last.modifiedAt and last.id back in.
 */
package com.dortano.core.network.model

import com.dortano.core.common.SerializableDecimal
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.WeightUnit
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The rows the data sources read, one class a table, in the table's snake_case columns.

@Serializable
data class BillOfLadingDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * Holds just the keys and modified_at; the tests read only id back.
 */
@Serializable
data class BusinessClientDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * A set deleted_at marks the category as deleted; the tests clear it again by writing null.
 */
@Serializable
data class CategoryDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

@Serializable
data class CommodityDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    val name: String,
    @SerialName("button_name") val buttonName: String? = null,
    @SerialName("category_id") @Contextual val categoryId: UUID? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * The tests read familyName and deletedAt back from this to check upserts and deletion.
 */
@Serializable
data class CustomerDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("given_names") val givenNames: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * Carries created_at rather than modified_at. price decodes from a JSON number or from text
 * through SerializableDecimal.
 */
@Serializable
data class PriceDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("store_id") @Contextual val storeId: UUID,
    val price: SerializableDecimal,
    @SerialName("created_at") val createdAt: Instant,
)

/**
 * Only the keys; no modified_at is read.
 */
@Serializable
data class QuickWordDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
)

/**
 * The account_id column is read into storeId. Every field other than id and modifiedAt may be
 * missing.
 */
@Serializable
data class ItemDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val storeId: UUID,
    @SerialName("ticket_id") @Contextual val ticketId: UUID? = null,
    @SerialName("commodity_id") @Contextual val commodityId: UUID? = null,
    val unit: WeightUnit? = null,
    val price: SerializableDecimal? = null,
    val gross: SerializableDecimal? = null,
    val tare: SerializableDecimal? = null,
    val contamination: SerializableDecimal? = null,
    val deduction: SerializableDecimal? = null,
    val notes: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * bol_id is read into billOfLadingId; both created_at and modified_at are required.
 */
@Serializable
data class PackageDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID? = null,
    @SerialName("commodity_id") @Contextual val commodityId: UUID? = null,
    val gross: SerializableDecimal? = null,
    val tare: SerializableDecimal? = null,
    @SerialName("bol_id") @Contextual val billOfLadingId: UUID? = null,
    val notes: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * Nearly every field may be absent, so a row holding only id and modified_at still decodes.
 */
@Serializable
data class TicketDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID? = null,
    val status: TicketStatus? = null,
    @SerialName("customer_id") @Contextual val customerId: UUID? = null,
    @SerialName("vehicle_id") @Contextual val vehicleId: UUID? = null,
    @SerialName("business_client_id") @Contextual val businessClientId: UUID? = null,
    val description: String? = null,
    @SerialName("scheduled_at") val scheduledAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

/**
 * roles come from a user_role array in the row and default to empty when the row has none;
 * weighmaster_license is read into license.
 */
@Serializable
data class UserDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID? = null,
    val email: String,
    val name: String? = null,
    @SerialName("weighmaster_license") val license: String? = null,
    val disabled: Boolean? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("user_role") val roles: List<UserRoleDTO> = emptyList(),
)

/** One role of a user; a row with [deletedAt] set is a removed role. */
@Serializable
data class UserRoleDTO(
    @SerialName("user_id") val userId: UserId,
    @SerialName("role_id") val roleId: Int,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @Contextual val id: UUID? = null,
)

/**
 * Every field is required, so a user cannot be created without a name and a license.
 */
@Serializable
data class CreateUserRequest(
    val email: String,
    val name: String,
    val license: String,
)

/**
 * user_id is kept as text; Uuids.parse turns such text into a UUID, or into null when it holds
 * none.
 */
@Serializable
data class CreateUserResponse(
    @SerialName("user_id") val userId: String,
)
