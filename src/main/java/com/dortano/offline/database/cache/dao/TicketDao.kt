/*
 * Room DAO for the ticket table, scoped by account and hiding soft-deleted rows (deleted_at set)
 * from the listing and update queries. Writes go through plain inserts, single-column updates that
 * also stamp updated_at, and softDelete. Reads come back as Flows, PagingSources or one-shot
 * suspend lists. search turns a TicketFilter into SQL plus a binder lambda and hands the resulting
 * RoomRawQuery to searchRaw. In that binder, parameters must be bound in the same order their
 * conditions were added, or values land on the wrong placeholders.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.room.Transaction
import co.touchlab.kermit.Logger
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.TicketFilter
import com.dortano.core.model.TicketStatus
import com.dortano.offline.database.converter.TypeConverters
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.CustomerEntity
import com.dortano.offline.database.cache.model.ItemEntity
import com.dortano.offline.database.cache.model.TicketEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

@Dao
interface TicketDao {
    /**
     * Uses Room's default conflict strategy, so inserting a ticket whose primary key already
     * exists fails instead of overwriting it.
     */
    @Insert
    suspend fun insert(ticket: TicketEntity)

    /**
     * Unlike insert, a batch row that collides with an existing key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(tickets: List<TicketEntity>)

    /**
     * The deleted_at IS NULL guard makes this and the other single-field updates no-ops on
     * soft-deleted tickets; updated_at is only bumped when a row actually changes.
     */
    @Query("UPDATE ticket SET status = :status, updated_at = :updatedAt WHERE id = :ticketId AND deleted_at IS NULL")
    suspend fun updateStatus(ticketId: UUID, status: TicketStatus, updatedAt: Instant)

    @Query("UPDATE ticket SET customer_id = :customerId, updated_at = :updatedAt WHERE id = :ticketId AND deleted_at IS NULL")
    suspend fun updateCustomer(ticketId: UUID, customerId: UUID?, updatedAt: Instant)

    @Query("UPDATE ticket SET commodity_id = :commodityId, updated_at = :updatedAt WHERE id = :ticketId AND deleted_at IS NULL")
    suspend fun updateCommodity(ticketId: UUID, commodityId: UUID?, updatedAt: Instant)

    @Query("UPDATE ticket SET category_id = :categoryId, updated_at = :updatedAt WHERE id = :ticketId AND deleted_at IS NULL")
    suspend fun updateCategory(ticketId: UUID, categoryId: UUID?, updatedAt: Instant)

    @Query("UPDATE ticket SET serial_number = :serialNumber, updated_at = :updatedAt WHERE id = :ticketId AND deleted_at IS NULL")
    suspend fun updateSerialNumber(ticketId: UUID, serialNumber: String?, updatedAt: Instant)

    /**
     * No deleted_at guard here, so calling this again on an already deleted ticket overwrites the
     * earlier deletion time and user.
     */
    @Query("UPDATE ticket SET deleted_at = :deletedAt, deleted_by_user_id = :accountId WHERE id = :ticketId")
    suspend fun softDelete(
        ticketId: UUID,
        accountId: UUID,
        deletedAt: Instant
    )

    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY created_at DESC")
    fun getAll(accountId: UUID): Flow<List<TicketEntity>>

    /**
     * observedEntities lets the PagingSource invalidate when any joined table changes, not just
     * ticket, because search filters on item, customer and commodity columns.
     */
    @Transaction
    @RawQuery(observedEntities = [TicketEntity::class, ItemEntity::class, CustomerEntity::class, CommodityEntity::class])
    fun searchRaw(query: RoomRawQuery): PagingSource<Int, TicketEntity>

    /**
     * Builds one placeholder condition per active filter field, then binds values in the same
     * sequence. For example, searchText "steel 42" plus a status gives parameter 1 for the
     * account, 2–7 for "steel", 8–13 for "42" and 14 for the status.
     */
    fun search(accountId: UUID, filter: TicketFilter): PagingSource<Int, TicketEntity> {
        val log = Logger.withTag("TicketDao")
        val typeConverters = TypeConverters()
        // Splits on single spaces, so each word adds its own group; all groups are ANDed, so every
        // word must match somewhere.
        val searchTerms = filter.searchText?.split(" ") ?: emptyList()

        // Build dynamic SQL conditions
        val conditions = buildList {
            // Each group has six placeholders, which the binding loop below fills six at a time.
            repeat(searchTerms.count()) {
                add(
                    """(Ticket.description LIKE ?
                    OR serial_number = ?
                    OR customer.given_names LIKE ?
                    OR customer.family_name LIKE ?
                    OR commodity.name LIKE ?
                    OR commodity.button_name LIKE ?
                    )"""
                )
            }
            // A ticket with several items is matched by the item-level conditions below if any one
            // joined item satisfies them; the DISTINCT in the select collapses the repeated ticket
            // rows.
            if (filter.status != null) add("ticket.status = ?")
            if (filter.minTotal != null) add("total >= ?")
            if (filter.maxTotal != null) add("total <= ?")
            if (filter.createdFrom != null) add("ticket.created_at >= ?")
            if (filter.createdTo != null) add("ticket.created_at < ?")
            if (filter.commodityId != null) add("item.commodity_id = ?")
            if (filter.categoryId != null) add("commodity.category_id = ?")
            if (filter.minGross != null) add("COALESCE(item.gross, 0) >= ?")
            if (filter.maxGross != null) add("COALESCE(item.gross, 0) <= ?")
            if (filter.minNet != null) add("COALESCE(item.gross, 0) - COALESCE(item.tare, 0) >= ?")
            if (filter.maxNet != null) add("COALESCE(Item.gross,0) - COALESCE(Item.tare,0) <= ?")
            // Traced example: gross 1000, tare 200, deduction 0, price 5000, contamination 10,
            // multiplier 1 gives 800·5000/10000 = 400, then ·90/100 = 360, then /1 = 360. A null
            // multiplier makes the whole expression null, so the row never matches.
            if (filter.minValue != null) add("(COALESCE(Item.gross,0) - COALESCE(Item.tare,0) - COALESCE(Item.deduction,0)) * COALESCE(Item.price,0) / 10000 * (100 - COALESCE(Item.contamination,0)) / 100 / Item.multiplier >= ?")
            if (filter.maxValue != null) add("(COALESCE(Item.gross,0) - COALESCE(Item.tare,0) - COALESCE(Item.deduction,0)) * COALESCE(Item.price,0) / 10000 * (100 - COALESCE(Item.contamination,0)) / 100 / Item.multiplier <= ?")
        }

        // With no active filters this is empty and the WHERE keeps only the account and
        // not-deleted checks.
        val conditionSql = conditions.joinToString(" AND ").takeIf { it.isNotEmpty() }?.let { "AND $it" } ?: ""

        // LEFT JOINs keep tickets that have no items, customer or commodity; their joined columns
        // read as null, which COALESCE turns into 0 in the numeric conditions.
        val sql = """
            SELECT DISTINCT ticket.*
            FROM ticket
            LEFT JOIN item ON item.ticket_id = ticket.id
            LEFT JOIN customer ON ticket.customer_id = customer.id
            LEFT JOIN commodity ON commodity.id = item.commodity_id
            WHERE ticket.deleted_at IS NULL AND ticket.account_id = ?$conditionSql
            ORDER BY created_at DESC
            """.trimIndent()

        log.d { "Search sql: $sql" }

        // The lambda binds the parameters each time the statement is prepared.
        val query = RoomRawQuery(sql) { statement ->
            val timeZone = TimeZone.currentSystemDefault()
            // Index 1 is reserved for account_id, so the filter parameters start at 2.
            var params = 2
            statement.bindText(1, accountId.toString())

            for (term in searchTerms) {
                val likeTerm = "%$term%"
                // serial_number is compared with =, so a numeric word is bound as an integer and a
                // non-numeric word binds null.
                val intTerm = term.toIntOrNull()
                statement.bindText(params++, likeTerm)
                if (intTerm != null) statement.bindInt(params++, intTerm) else statement.bindNull(params++)
                statement.bindText(params++, likeTerm)
                statement.bindText(params++, likeTerm)
                statement.bindText(params++, likeTerm)
                statement.bindText(params++, likeTerm)
            }

            // Each block below mirrors the add() at the same position in conditions; reordering
            // either list breaks the pairing.
            filter.status?.let { status ->
                TypeConverters.encode(status)?.let { statement.bindText(params++, it) }

            }

            filter.minTotal?.let { total ->
                TypeConverters.encode(total)?.let { statement.bindLong(params++, it) }
            }

            filter.maxTotal?.let { total ->
                TypeConverters.encode(total)?.let { statement.bindLong(params++, it) }
            }

            // The start date is turned into the instant of local midnight in the device's current
            // system time zone, so results shift if that zone changes.
            filter.createdFrom?.let { from ->
                TypeConverters.encode(
                    from.atStartOfDayIn(
                        timeZone
                    )
                )?.let { statement.bindText(params++, it) }
            }

            // The end date includes the whole day. It runs up to, not including, the next local
            // midnight.
            filter.createdTo?.let { to ->
                TypeConverters.encode(
                    to.plus(1, DateTimeUnit.DAY).atStartOfDayIn(
                        timeZone
                    )
                )
                    ?.let { statement.bindText(params++, it) }
            }

            // Ids are wrapped in their typed id classes and encoded through a TypeConverters
            // instance, unlike the other values, which go through static encode calls.
            filter.commodityId?.let { commodityId ->
                typeConverters.encode(CommodityId(commodityId))?.let {
                    statement.bindText(
                        params++,
                        it
                    )
                }
            }

            filter.categoryId?.let { categoryId ->
                typeConverters.encode(CategoryId(categoryId))?.let {
                    statement.bindText(
                        params++,
                        it
                    )
                }
            }

            filter.minGross?.let { gross ->
                TypeConverters.encode(gross)?.let { statement.bindLong(params++, it) }
            }

            filter.maxGross?.let { gross ->
                TypeConverters.encode(gross)?.let { statement.bindLong(params++, it) }
            }

            filter.minNet?.let { net ->
                TypeConverters.encode(net)?.let { statement.bindLong(params++, it) }
            }

            filter.maxNet?.let { net ->
                TypeConverters.encode(net)?.let { statement.bindLong(params++, it) }
            }

            filter.minValue?.let { value ->
                TypeConverters.encode(value)?.let { statement.bindLong(params++, it) }
            }

            filter.maxValue?.let { value ->
                TypeConverters.encode(value)?.let { statement.bindLong(params, it) }
            }
        }

        return searchRaw(query)
    }

    /**
     * Same rows and order as getAll, but paged for the UI.
     */
    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY created_at DESC")
    fun pagedByAccount(accountId: UUID): PagingSource<Int, TicketEntity>

    /**
     * Comparison is strict, so a ticket whose updated_at equals since is not emitted.
     */
    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND updated_at > :since AND deleted_at IS NULL ORDER BY created_at DESC")
    fun observeSince(accountId: UUID, since: Instant): Flow<List<TicketEntity>>

    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND status = :status AND deleted_at IS NULL ORDER BY created_at DESC")
    fun observeByStatus(accountId: UUID, status: TicketStatus): Flow<List<TicketEntity>>

    @Transaction
    @Query("SELECT * FROM ticket WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY created_at DESC")
    suspend fun loadSummary(accountId: UUID): List<TicketEntity>

    /**
     * Unlike the other reads, this has no deleted_at or account filter and returns soft-deleted
     * tickets too; null means no row with that id.
     */
    @Transaction
    @Query("SELECT * FROM ticket WHERE id = :ticketId")
    suspend fun loadDetails(ticketId: UUID): TicketEntity?
}
