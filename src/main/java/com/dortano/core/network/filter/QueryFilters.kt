package com.dortano.core.network.filter

import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.PostgrestRequestBuilder
import java.util.UUID
import kotlinx.datetime.Instant

/** The column that every table scopes its rows on. */
internal const val OWNER_COLUMN = "account_id"

object QueryFilters {
    /**
     * The one paged query that every fetch shares: rows of [ownerId] (all owners when null), after
     * the keyset cursor [since] and [lastId] on [column] then id (after [since] alone when [lastId]
     * is null; no cursor when [since] is null), ordered by both and cut to [limit].
     */
    fun applyFilters(builder: PostgrestRequestBuilder, ownerId: UUID?, since: Instant?, lastId: UUID?, limit: Int, column: String) {
        builder.filter {
            // A null owner adds no filter, so rows of every account come back.
            if (ownerId != null) eq(OWNER_COLUMN, ownerId)
            if (since != null) {
                if (lastId == null) {
                    gt(column, since)
                } else {
                    // Example: with since at 10:00 and lastId X, this returns rows after 10:00
                    // plus rows at exactly 10:00 whose id sorts after X, so rows sharing a
                    // timestamp are neither skipped nor repeated between pages.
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
        // The sort order has to match the cursor columns; a different order would let pages skip
        // or repeat rows.
        builder.order(column, Order.ASCENDING)
        builder.order("id", Order.ASCENDING)
        // A page shorter than the limit means no rows are left after the cursor.
        builder.limit(limit.toLong())
    }
}
