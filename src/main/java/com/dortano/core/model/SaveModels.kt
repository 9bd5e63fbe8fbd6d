/*
 * Write bodies for the upsert calls. Each pairs with a DTO in RemoteModels that adds modified_at,
 * which no save class carries.
 */
package com.dortano.core.model

import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The rows the data sources write, one class a table, in the table's snake_case columns.

@Serializable
data class BillOfLadingSave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
)

@Serializable
data class BusinessClientSave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
)

/**
 * The tests set and clear deletedAt through setDeletedAt rather than through this class.
 */
@Serializable
data class CategorySave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
)

/**
 * name is the only field besides the keys with no default, so every commodity save must give one.
 */
@Serializable
data class CommoditySave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    val name: String,
    @SerialName("button_name") val buttonName: String? = null,
    @SerialName("category_id") @Contextual val categoryId: UUID? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
)

/**
 * The example and the tests build this positionally as id, account, given names, then family name.
 */
@Serializable
data class CustomerSave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("given_names") val givenNames: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("deleted_at") val deletedAt: Instant? = null,
)

@Serializable
data class QuickWordSave(
    @Contextual val id: UUID,
    @SerialName("account_id") @Contextual val accountId: UUID,
)
