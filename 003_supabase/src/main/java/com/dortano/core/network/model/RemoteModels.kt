package com.dortano.core.network.model

import com.dortano.core.common.SerializableDecimal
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

@Serializable
data class BusinessClientDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("modified_at") val modifiedAt: Instant,
)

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

@Serializable
data class CustomerDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("given_names") val givenNames: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
    @SerialName("modified_at") val modifiedAt: Instant,
)

@Serializable
data class PriceDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("store_id") @Contextual val storeId: UUID,
    val price: SerializableDecimal,
    @SerialName("created_at") val createdAt: Instant,
)

@Serializable
data class QuickWordDTO(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
)
