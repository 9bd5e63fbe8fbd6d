package com.dortano.core.network.filter

import com.dortano.core.network.query.pageAfter
import io.github.jan.supabase.postgrest.query.PostgrestRequestBuilder
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * Entry points to the shared paged query, under the names the data sources call.
 */
object QueryFilters {
    fun applyFilters(builder: PostgrestRequestBuilder, ownerId: UUID?, since: Instant?, lastId: UUID?, limit: Int, column: String) =
        builder.pageAfter(ownerId, since, lastId, limit, column)

    fun applyCursor(
        filter: PostgrestRequestBuilder,
        businessId: UUID,
        modifiedSince: Instant,
        lastId: UUID,
        limit: Int,
        timestampColumn: String,
    ) = filter.pageAfter(businessId, modifiedSince, lastId, limit, timestampColumn)
}

fun PostgrestRequestBuilder.applyModifiedSince(
    userId: UUID,
    updatedAtSince: Instant,
    lastSeenId: UUID,
    limit: Int,
    updatedAtColumn: String,
) = pageAfter(userId, updatedAtSince, lastSeenId, limit, updatedAtColumn)

@JvmName("applyModifiedSinceOfAccount")
fun PostgrestRequestBuilder.applyModifiedSince(
    accountId: UUID,
    modifiedSince: Instant?,
    lastId: UUID?,
    pageSize: Int,
    modifiedAtColumn: String,
) = pageAfter(accountId, modifiedSince, lastId, pageSize, modifiedAtColumn)

fun PostgrestRequestBuilder.applyTicketFilters(userId: UUID, since: Instant, lastId: UUID, limit: Int, column: String) =
    pageAfter(userId, since, lastId, limit, column)
