/*
 * Checks the ticket DAO on an in-memory cache that each test instance opens and closes after the
 * test. writes changes rows through insert, insertBatch, softDelete and the field updates. reads
 * checks the listing, paging, summary and observe queries. The top-level helpers openCache,
 * firstPage and at are also used by TicketSearchTest in this package.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.dortano.core.model.TicketStatus
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.model.TicketEntity
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant

/** The cache as the program opens it, in memory. */
fun openCache(): CacheDatabase =
    Room.inMemoryDatabaseBuilder<CacheDatabase>().setDriver(BundledSQLiteDriver()).setQueryCoroutineContext(Dispatchers.IO).build()

/**
 * Loads one refresh page of up to 100 rows from the start. The cast throws if load returns
 * anything other than a Page.
 */
suspend fun PagingSource<Int, TicketEntity>.firstPage() =
    (load(PagingSource.LoadParams.Refresh(null, 100, false)) as PagingSource.LoadResult.Page).data

/**
 * A fixed base keeps times repeatable, and at(3) is three seconds after at(0).
 */
fun at(seconds: Long) = Instant.fromEpochSeconds(1_770_000_000 + seconds)

class TicketDaoTest {
    private val database = openCache()
    private val dao = database.ticketDao()
    private val account = UUID.randomUUID()

    private fun ticket(createdAt: Long, status: TicketStatus = TicketStatus.OPEN, owner: UUID = account) =
        TicketEntity(UUID.randomUUID(), owner, status, createdAt = at(createdAt), updatedAt = at(createdAt))

    @AfterTest
    fun closeCache() = database.close()

    @Test
    fun writes() = runBlocking<Unit> {
        val kept = ticket(0)
        val deleted = ticket(1)
        dao.insert(kept)
        // A second insert of the same id throws. insertBatch below replaces the row instead, as
        // the "replaced" description in the expected result shows.
        assertFails { dao.insert(kept) }
        dao.insertBatch(listOf(kept.copy(description = "replaced"), deleted))
        val (customer, commodity, category, user) = List(4) { UUID.randomUUID() }
        // Deleted before the updates run. Its expected row changes only in deletedAt and
        // deletedByUserId, and updatedAt stays at(1). So the updates skip soft-deleted tickets,
        // and softDelete leaves updatedAt alone.
        dao.softDelete(deleted.id, user, at(5))
        for (id in listOf(kept.id, deleted.id)) {
            dao.updateStatus(id, TicketStatus.COMPLETED, at(10))
            dao.updateCustomer(id, customer, at(11))
            dao.updateCommodity(id, commodity, at(12))
            dao.updateCategory(id, category, at(13))
            dao.updateSerialNumber(id, "42", at(14))
        }

        assertEquals(
            kept.copy(
                description = "replaced", status = TicketStatus.COMPLETED, customerId = customer,
                commodityId = commodity, categoryId = category, serialNumber = "42", updatedAt = at(14),
            ),
            dao.loadDetails(kept.id),
        )
        assertEquals(deleted.copy(deletedAt = at(5), deletedByUserId = user), dao.loadDetails(deleted.id))
    }

    @Test
    fun reads() = runBlocking<Unit> {
        val (older, newer, completed, deleted) = listOf(ticket(1), ticket(3), ticket(2, TicketStatus.COMPLETED), ticket(4))
        dao.insertBatch(listOf(older, newer, completed, deleted, ticket(5, owner = UUID.randomUUID())))
        dao.softDelete(deleted.id, account, at(6))
        // Newest first by creation time (3, 2, 1). The soft-deleted ticket and the ticket of
        // another account are left out.
        val live = listOf(newer, completed, older)

        assertEquals(live, dao.getAll(account).first())
        assertEquals(live, dao.pagedByAccount(account).firstPage())
        assertEquals(live, dao.loadSummary(account))
        // older has createdAt and updatedAt at(1) and is left out, so the since bound is
        // exclusive.
        assertEquals(listOf(newer, completed), dao.observeSince(account, at(1)).first())
        assertEquals(listOf(completed), dao.observeByStatus(account, TicketStatus.COMPLETED).first())
        assertNotNull(dao.loadDetails(deleted.id)?.deletedAt)
    }
}
