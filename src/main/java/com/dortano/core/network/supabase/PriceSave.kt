package com.dortano.core.network.supabase

import com.dortano.core.common.SerializableDecimal
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A price row to write; a null id is left out, so the server gives the row its own.
 */
@Serializable
data class PriceSave(
    @SerialName("account_id") @Contextual val accountId: UUID,
    @SerialName("store_id") @Contextual val storeId: UUID,
    val price: SerializableDecimal,
    @Contextual val id: UUID? = null,
) {
    /**
     * Lets callers pass a plain BigDecimal. It is wrapped here, so the serialized price is always
     * a SerializableDecimal.
     */
    constructor(accountId: UUID, storeId: UUID, price: BigDecimal, id: UUID?) :
        this(accountId, storeId, SerializableDecimal(price), id)
}
