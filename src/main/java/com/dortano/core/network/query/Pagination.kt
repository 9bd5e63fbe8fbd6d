package com.dortano.core.network.query

import com.dortano.core.model.ItemId
import com.dortano.core.model.StoreId
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.PostgrestRequestBuilder
import java.util.UUID
import kotlinx.datetime.Instant

/** The column that every table scopes its rows on. */
internal const val OWNER_COLUMN = "account_id"

/**
 * The one paged query that every fetch shares: rows of [ownerId] (all owners when null), after the
 * keyset cursor [since] and [lastId] on [column] then id (after [since] alone when [lastId] is
 * null; no cursor when [since] is null), ordered by both and cut to [limit].
 */
internal fun PostgrestRequestBuilder.pageAfter(
    ownerId: UUID?,
    since: Instant?,
    lastId: UUID?,
    limit: Int,
    column: String,
) {
    filter {
        if (ownerId != null) eq(OWNER_COLUMN, ownerId)
        if (since != null) {
            if (lastId == null) {
                gt(column, since)
            } else {
                or {
                    gt(column, since)
                    and {
                        eq(column, since)
                        gt("id", lastId)
                    }
                }
            }
        }
    }
    order(column, Order.ASCENDING)
    order("id", Order.ASCENDING)
    limit(limit.toLong())
}

fun PostgrestRequestBuilder.applyPagination(lastId: UUID?, since: Instant?, ownerId: UUID?, limit: Int, column: String) =
    pageAfter(ownerId, since, lastId, limit, column)

fun applyModifiedSinceCursor(builder: PostgrestRequestBuilder, storeId: StoreId, cursor: Instant, cursorId: ItemId?, limit: Int, column: String) =
    builder.pageAfter(storeId.value, cursor, cursorId?.value, limit, column)

fun applyModifiedFilter(builder: PostgrestRequestBuilder, packageId: UUID, since: Instant, cursor: UUID?, limit: Int, column: String) =
    builder.pageAfter(packageId, since, cursor, limit, column)
