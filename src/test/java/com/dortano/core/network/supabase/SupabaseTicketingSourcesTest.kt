/*
 * Drives the Supabase remote sources for items, packages, tickets and users through the client
 * that FakeSupabaseTest supplies. Each test writes with one source method and reads the change
 * back through the same source's modified-since fetch. Results are looked up by id, so the tests
 * do not depend on the order in which rows are returned. Where a fetch filters on the account, own
 * must run after the insert and before that fetch. The item tests skip own and fetch by
 * StoreId(account) alone. Failures are checked as OperationResult subtypes, not as exceptions.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.OperationResult
import com.dortano.core.model.StoreId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.model.weight.WeightUnit
import com.dortano.core.network.model.TicketDTO
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import io.github.jan.supabase.postgrest.from
import java.net.ServerSocket
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SupabaseTicketingSourcesTest : FakeSupabaseTest() {
    /** Gives rows the owner that the real server takes from the caller's session. */
    private suspend fun own(table: String, column: String, value: UUID) =
        client.from(table).update({ set("account_id", account.toString()) }) { filter { eq(column, value) } }

    /**
     * Builds values from text so they are exact decimals, since 1.23456 has no exact Double form.
     */
    private fun decimal(text: String) = BigDecimal.parseString(text)

    @Test
    fun itemsInsertAndUpdate() = runBlocking<Unit> {
        val source = ItemRemoteSource(client)
        val (priced, noted) = List(2) { ItemId(UUID.randomUUID()) }
        val commodity = CommodityId(UUID.randomUUID())
        // Both items start with no commodity and LB, so the commodity and KG checks below can only
        // pass through updateItem.
        listOf(priced, noted).forEach { source.insertItem(StoreId(account), it, null, WeightUnit.LB, Clock.System.now()).data() }
        source.updateItem(priced, commodity, WeightUnit.KG, decimal("2.5")).data()
        source.updateNotes(noted, "wet").data()

        val items = source.fetchItemsModifiedSince(StoreId(account), START, null, 10).data().associateBy { it.id }
        assertEquals(commodity.value, items.getValue(priced.value).commodityId)
        assertEquals(WeightUnit.KG, items.getValue(priced.value).unit)
        assertEquals(decimal("2.5"), items.getValue(priced.value).price?.value)
        assertEquals("wet", items.getValue(noted.value).notes)
    }

    @Test
    fun decimalsAreStoredAtStorageScaleAndContaminationInHundredths() = runBlocking<Unit> {
        val source = ItemRemoteSource(client)
        val item = ItemId(UUID.randomUUID())
        source.insertItem(StoreId(account), item, null, WeightUnit.LB, Clock.System.now()).data()
        // This value has five decimal places. It reads back as 1.2346, so four places are kept,
        // and here the fifth digit rounds up.
        source.updateGross(item, decimal("1.23456")).data()
        // Contamination is sent as an Int in hundredths: 1550 comes back as 15.5.
        source.updateContamination(item, 1550).data()

        val stored = source.fetchItemsModifiedSince(StoreId(account), START, null, 10).data().single()
        assertEquals(decimal("1.2346"), stored.gross?.value)
        assertEquals(decimal("15.5"), stored.contamination?.value)
    }

    @Test
    fun packagesInsertAndSet() = runBlocking<Unit> {
        val source = SupabasePackageService(client)
        val (weighed, shipped) = List(2) { UUID.randomUUID() }
        val billOfLading = UUID.randomUUID()
        listOf(weighed, shipped).forEach { source.insertPackage(it, UUID.randomUUID(), Clock.System.now()).data() }
        listOf(weighed, shipped).forEach { own("package", "id", it) }
        source.setGross(weighed, decimal("12.5")).data()
        source.setBillOfLadingId(shipped, billOfLading).data()

        val packages = source.fetchModifiedPackages(account, START, null, 10).data().associateBy { it.id }
        assertEquals(decimal("12.5"), packages.getValue(weighed).gross?.value)
        assertEquals(billOfLading, packages.getValue(shipped).billOfLadingId)
    }

    @Test
    fun aNullGivenToASetterClearsTheColumn() = runBlocking<Unit> {
        val source = SupabasePackageService(client)
        val pack = UUID.randomUUID()
        source.insertPackage(pack, UUID.randomUUID(), Clock.System.now()).data()
        own("package", "id", pack)
        // Passing null must write null to the column rather than leave the field out of the
        // update. The single fetched package shows the result.
        source.setCommodityId(pack, null).data()

        assertNull(source.fetchModifiedPackages(account, START, null, 10).data().single().commodityId)
    }

    @Test
    fun ticketsCreateAndUpdate() = runBlocking<Unit> {
        val source = TicketSupabaseDataSource(client)
        val customer = UUID.randomUUID()
        repeat(2) { source.createTicket(customer, UUID.randomUUID(), Clock.System.now()).data() }
        own("ticket", "customer_id", customer)
        // Destructuring takes the first two fetched rows. It does not matter which one becomes
        // completed and which becomes described, because later lookups go by id.
        val (completed, described) = source.fetchTicketsModifiedSince(account, START, FIRST_ID, 10).data()
        source.updateTicketStatus(completed.id, TicketStatus.COMPLETED).data()
        source.updateTicketDescription(described.id, "copper wire").data()

        val tickets = source.fetchTicketsModifiedSince(account, START, FIRST_ID, 10).data().associateBy { it.id }
        assertEquals(TicketStatus.COMPLETED, tickets.getValue(completed.id).status)
        assertEquals("copper wire", tickets.getValue(described.id).description)
    }

    @Test
    fun movingTicketsTouchesOnlyTheOldCustomersTickets() = runBlocking<Unit> {
        val source = TicketSupabaseDataSource(client)
        val (old, other, new) = List(3) { UUID.randomUUID() }
        // The old customer has two tickets and another customer has one, so the move must change
        // exactly two rows.
        listOf(old, old, other).forEach { source.createTicket(it, UUID.randomUUID(), Clock.System.now()).data() }
        source.reassignCustomerTickets(old, new).data()

        // Reads the ticket table directly with no account filter, which is why this test needs no
        // own call. Sorting the ids as text makes the comparison independent of row order.
        val customers = client.from("ticket").select().decodeList<TicketDTO>().map { it.customerId }
        assertEquals(listOf(new, new, other).sortedBy { it.toString() }, customers.sortedBy { it.toString() })
    }

    @Test
    fun usersCreateUpdateAndComeBackWithRoles() = runBlocking<Unit> {
        val source = UserRemoteDataSource(client)
        // createUser returns the new UserId. own then stamps that row with the account that
        // fetchUsersModifiedSince filters on.
        val user = source.createUser("ada@example.com", "Ada", "L-1").data()
        own("user", "id", user.value)
        source.updateUser(user, "Ada L.", "ada@example.org", "L-2", setOf(UserRole.ADMIN), emptySet()).data()

        val fetched = source.fetchUsersModifiedSince(account, null, null, 10).data().single()
        assertEquals(listOf("Ada L.", "ada@example.org", "L-2"), listOf(fetched.name, fetched.email, fetched.license))
        assertEquals(listOf(UserRole.ADMIN.id), fetched.roles.map { it.roleId })
    }

    @Test
    fun updateUserSoftDeletesRemovedRolesOnceAndInsertsAddedOnes() = runBlocking<Unit> {
        val source = UserRemoteDataSource(client)
        val user = UserId(UUID.randomUUID())
        // Writes the user row straight into the fake with account_id already set, so neither
        // createUser nor own is needed.
        client.from("user").insert(buildJsonObject {
            put("id", JsonPrimitive(user.toString()))
            put("account_id", JsonPrimitive(account.toString()))
            put("email", JsonPrimitive("bo@example.com"))
        })
        suspend fun update(add: Set<UserRole>, remove: Set<UserRole>) =
            source.updateUser(user, "Bo", "bo@example.com", "L-3", add, remove).data()
        suspend fun roles() = source.fetchUsersModifiedSince(account, null, null, 10).data().single().roles
        // Trace: the first call leaves live ADMIN and WEIGHMASTER rows, and the second
        // soft-deletes ADMIN. The third call removes ADMIN again and both removes and adds
        // WEIGHMASTER. ADMIN must keep its first deletedAt. WEIGHMASTER must end with two rows:
        // the old one soft-deleted and one live.
        update(setOf(UserRole.ADMIN, UserRole.WEIGHMASTER), emptySet())
        update(emptySet(), setOf(UserRole.ADMIN))
        // Saved so the later check proves that removing a role already removed leaves its
        // deletedAt untouched.
        val firstRemoval = roles().single { it.roleId == UserRole.ADMIN.id }.deletedAt
        update(setOf(UserRole.WEIGHMASTER), setOf(UserRole.ADMIN, UserRole.WEIGHMASTER))

        val roles = roles()
        assertEquals(firstRemoval, roles.single { it.roleId == UserRole.ADMIN.id }.deletedAt)
        val weighmaster = roles.filter { it.roleId == UserRole.WEIGHMASTER.id }
        assertEquals(1, weighmaster.count { it.deletedAt == null })
        assertEquals(2, weighmaster.size)
    }

    @Test
    fun creatingAUserWithATakenEmailIsAFailure() = runBlocking<Unit> {
        val source = UserRemoteDataSource(client)
        source.createUser("cy@example.com", "Cy", "L-4").data()

        // The fake's create-user function answers 400 for an email already in the user table, and
        // the source must report that as Failure.
        assertIs<OperationResult.Failure>(source.createUser("cy@example.com", "Cy", "L-4"))
    }

    @Test
    fun anUnreachableServerIsANetworkFailure() = runBlocking<Unit> {
        // Binds a free port and closes it at once, so a connection to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val source = UserRemoteDataSource(clientFor("http://127.0.0.1:$closedPort"))

        // A refused connection must give NetworkFailure, not the plain Failure that an error reply
        // from the server gives.
        assertIs<OperationResult.NetworkFailure>(source.fetchUsersModifiedSince(account, null, null, 10))
    }
}
