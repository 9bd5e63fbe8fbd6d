package com.dortano.core.model

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.UUID
import kotlinx.datetime.LocalDate

/**
 * What a ticket search asks for; a null field does not filter.
 */
data class TicketFilter(
    val searchText: String? = null,
    val status: TicketStatus? = null,
    val minTotal: BigDecimal? = null,
    val maxTotal: BigDecimal? = null,
    val createdFrom: LocalDate? = null,
    val createdTo: LocalDate? = null,
    val commodityId: UUID? = null,
    val categoryId: UUID? = null,
    val minGross: BigDecimal? = null,
    val maxGross: BigDecimal? = null,
    val minNet: BigDecimal? = null,
    val maxNet: BigDecimal? = null,
    val minValue: BigDecimal? = null,
    val maxValue: BigDecimal? = null,
)
