/*
 * Exercises each Supabase source against a fresh server per test: saves, reads back, soft and hard
 * deletes, keyset paging, and how a rejected write and an unreachable server come back. The data()
 * helper asserts Success and unwraps it, so any other result fails the test at that line.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.BillOfLadingSave
import com.dortano.core.model.BusinessClientSave
import com.dortano.core.model.CategorySave
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.model.QuickWordSave
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.net.ServerSocket
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SupabaseSourcesTest : FakeSupabaseTest() {
    @Test
    fun billsOfLadingUpsertAndComeBack() = runBlocking<Unit> {
        val source = BillOfLadingRemoteDataSource(client)
        val first = BillOfLadingSave(UUID.randomUUID(), account)
        source.saveBillOfLading(first).data()
        source.saveBillOfLading(BillOfLadingSave(UUID.randomUUID(), account)).data()
        // Saving the first row again must update it, not add one, so the count below is 2.
        source.saveBillOfLading(first).data()

        // Null cursor fields ask for all of the account's rows; this call's result is used
        // directly rather than through data().
        assertEquals(2, source.getModifiedBillsOfLading(account, null, null, 10).size)
    }

    @Test
    fun businessClientsComeBack() = runBlocking<Unit> {
        val source = BusinessClientRemoteDataSource(client)
        val ids = List(2) { UUID.randomUUID() }.sorted()
        ids.forEach { source.saveBusinessClient(BusinessClientSave(it, account)).data() }

        assertEquals(ids, source.getModifiedBusinessClients(account, null, null, 10).data().map { it.id }.sorted())
    }

    @Test
    fun commoditiesSaveAndSoftDelete() = runBlocking<Unit> {
        val source = CommodityRepository(client)
        val (kept, deleted) = List(2) { CommoditySave(UUID.randomUUID(), account, "Copper $it") }
        source.saveCommodities(kept).data()
        source.saveCommodities(deleted).data()
        // A soft delete keeps the row: both names still come back, but only one has deletedAt set.
        source.softDelete(deleted.id, Clock.System.now()).data()

        // This source takes the cursor id first, then the time, the account and the limit.
        val fetched = source.fetchModifiedSince(FIRST_ID, START, account, 10).data().associateBy { it.id }
        assertEquals(setOf("Copper 0", "Copper 1"), fetched.values.map { it.name }.toSet())
        assertNull(fetched.getValue(kept.id).deletedAt)
        assertNotNull(fetched.getValue(deleted.id).deletedAt)
    }

    @Test
    fun customersUpsertAndMarkDeleted() = runBlocking<Unit> {
        val source = CustomerSupabaseSource(client)
        val (kept, deleted) = List(2) { CustomerSave(UUID.randomUUID(), account, "Ada", "Lovelace $it") }
        source.upsertCustomer(kept).data()
        source.upsertCustomer(deleted).data()
        // This call takes the typed CustomerId, so the raw id is wrapped.
        source.markCustomerDeleted(CustomerId(deleted.id), Clock.System.now()).data()

        val fetched = source.getCustomersModifiedSince(account, START, FIRST_ID, 10).data().associateBy { it.id }
        assertEquals("Lovelace 0", fetched.getValue(kept.id).familyName)
        assertNull(fetched.getValue(kept.id).deletedAt)
        assertNotNull(fetched.getValue(deleted.id).deletedAt)
    }

    @Test
    fun pricesUpsertAndComeBack() = runBlocking<Unit> {
        val source = PriceRepository(client)
        val store = UUID.randomUUID()
        // Neither call passes an id, so both prices are expected back as two rows rather than the
        // second replacing the first.
        source.upsertPrice(account, store, BigDecimal.parseString("2.5")).data()
        source.upsertPrice(account, store, BigDecimal.parseString("3.75")).data()

        val prices = source.fetchPrices(account, START, store, 10).data()
        assertEquals(listOf("2.5", "3.75"), prices.map { it.price.value.toStringExpanded() }.sorted())
    }

    @Test
    fun quickWordsSaveAndDelete() = runBlocking<Unit> {
        val source = QuickWordRemoteSource(client)
        val words = List(2) { QuickWordSave(UUID.randomUUID(), account) }
        source.saveQuickWords(words).data()
        // A word of another account, which the fetch below must leave out.
        source.saveQuickWords(listOf(QuickWordSave(UUID.randomUUID(), UUID.randomUUID()))).data()
        assertEquals(words.map { it.id }.toSet(), source.fetchQuickWords(account).data().map { it.id }.toSet())

        // Unlike the soft deletes above, the word is gone from the next fetch.
        source.deleteQuickWord(words[0].id).data()
        assertEquals(listOf(words[1].id), source.fetchQuickWords(account).data().map { it.id })
    }

    @Test
    fun categoriesUpsertAndSetOrClearDeletedAt() = runBlocking<Unit> {
        val source = SupabaseCategoryDataSource(client)
        val (first, second) = List(2) { CategorySave(UUID.randomUUID(), account) }
        source.upsertCategory(first).data()
        source.upsertCategory(second).data()
        source.setDeletedAt(first.id, Clock.System.now()).data()
        source.setDeletedAt(second.id, Clock.System.now()).data()
        // Writing null clears deletedAt, so the second category ends up not deleted.
        source.setDeletedAt(second.id, null).data()

        val fetched = source.getCategoriesModifiedSince(account, START, FIRST_ID, 10).data().associateBy { it.id }
        assertNotNull(fetched.getValue(first.id).deletedAt)
        assertNull(fetched.getValue(second.id).deletedAt)
    }

    @Test
    fun pagesFollowTheKeysetCursorWithinTheOwner() = runBlocking<Unit> {
        val tied = "2026-01-01T00:00:00Z"
        // Three rows tie on modified_at, so their order comes only from id; sorting by text
        // matches the server's uuid order.
        val ids = List(3) { UUID.randomUUID() }.sortedBy { it.toString() } // as the server orders uuids
        val later = UUID.randomUUID()
        fun row(id: UUID, owner: UUID, modifiedAt: String) = buildJsonObject {
            put("id", JsonPrimitive(id.toString()))
            put("account_id", JsonPrimitive(owner.toString()))
            put("modified_at", JsonPrimitive(modifiedAt))
        }
        // The rows are inserted through the client directly so that the test sets modified_at
        // itself. The last row has another owner and the same tied time.
        client.from("customer").insert(
            ids.map { row(it, account, tied) } + row(later, account, "2026-01-01T00:00:01Z") +
                row(UUID.randomUUID(), UUID.randomUUID(), tied),
        )
        val source = CustomerSupabaseSource(client)

        val first = source.getCustomersModifiedSince(account, START, FIRST_ID, 2).data()
        assertEquals(ids.take(2), first.map { it.id })
        val last = first.last()
        // Worked case with a limit of 2. The first page is ids[0] and ids[1]. Resuming from the
        // tied time and ids[1] takes the rows at that time with a larger id, which is ids[2], and
        // then the row one second later. So this page is ids[2] followed by later.
        val second = source.getCustomersModifiedSince(account, last.modifiedAt, last.id, 2).data()
        assertEquals(listOf(ids[2], later), second.map { it.id })
        // Resuming from the later row leaves nothing, and the other owner's tied row never appears
        // on any page.
        assertEquals(emptyList(), source.getCustomersModifiedSince(account, second.last().modifiedAt, later, 2).data())
    }

    @Test
    fun aRejectedWriteIsAFailureHoldingTheException() = runBlocking<Unit> {
        val source = BusinessClientRemoteDataSource(client)
        val businessClient = BusinessClientSave(UUID.randomUUID(), account)
        source.saveBusinessClient(businessClient).data()

        // A second save with the same id is expected to be rejected and to come back as a Failure
        // wrapping the RestException.
        val failure = assertIs<OperationResult.Failure>(source.saveBusinessClient(businessClient))
        assertIs<RestException>(assertIs<ExceptionError>(failure.error).exception)
    }

    @Test
    fun anUnreachableServerIsAnError() = runBlocking<Unit> {
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = clientFor("http://127.0.0.1:$closedPort")

        // With nothing listening, the fetch is expected to come back as an Error.
        assertIs<OperationResult.Error>(CustomerSupabaseSource(offline).getCustomersModifiedSince(account, START, FIRST_ID, 2))
    }
}
