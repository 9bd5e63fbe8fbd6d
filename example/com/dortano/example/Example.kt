/*
 * Runs the back end once from end to end. It starts a local server and a network scale, and builds
 * the Supabase client through AuthComponent as the app does. It then saves two customers and reads
 * them back, creates a ticket for Ada and moves it to Bob, reads one weight, and fills and
 * searches an in-memory Room cache. Every call runs inside both use blocks, which close the server
 * and the scale on exit or on a throw.
 */
package com.dortano.example

import androidx.paging.PagingSource
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.dortano.core.auth.provider.AuthComponent
import com.dortano.core.common.SupabaseConfig
import com.dortano.core.common.settings.AppSettings
import com.dortano.core.data.scale.ScaleClient
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.ScaleConfig
import com.dortano.core.model.ScaleProtocol
import com.dortano.core.model.TicketFilter
import com.dortano.core.model.TicketStatus
import com.dortano.core.network.supabase.CustomerSupabaseSource
import com.dortano.core.network.supabase.TicketSupabaseDataSource
import com.dortano.offline.database.cache.CacheDatabase
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.stubs.FakeNetworkScale
import com.dortano.stubs.FakeSupabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The back end in use against the two stand-ins: customers and a ticket on the server, a weight
 * from the scale, and a search of the local ticket cache.
 */
fun main() = runBlocking {
    FakeSupabase().use { server ->
        FakeNetworkScale("1234.5").use { scale ->
            val client = AuthComponent(AppSettings(SupabaseConfig(server.url, "example-key"))).supabaseClient
            // A new random account on each run keeps these rows apart from any others; the
            // customers, the fetch and the cached tickets are all scoped to it.
            val account = UUID.randomUUID()

            val customers = CustomerSupabaseSource(client)
            val (ada, bob) = listOf("Ada", "Bob").map { CustomerSave(UUID.randomUUID(), account, it, "Example") }
            println("customers saved: ${customers.upsertCustomer(ada)}, ${customers.upsertCustomer(bob)}")
            // The cursor starts at epoch second zero, so both saved customers qualify, and the
            // limit of 10 covers both.
            val fetched = customers.getCustomersModifiedSince(account, Instant.fromEpochSeconds(0), UUID(0, 0), 10)
            println("customers fetched: $fetched")

            val tickets = TicketSupabaseDataSource(client)
            println("ticket created: ${tickets.createTicket(ada.id, UUID.randomUUID(), Clock.System.now())}")
            // This must follow createTicket, or Ada has no ticket to move.
            println("ticket moved from Ada to Bob: ${tickets.reassignCustomerTickets(ada.id, bob.id)}")

            // queryWeight can return null, as when nothing answers, hence the safe call below.
            val weight = ScaleClient(ScaleConfig(ScaleProtocol.SMA, scale.host, scale.port), Dispatchers.IO).queryWeight()
            println("weight: ${weight?.toStringExpanded()}")

            val cache = Room.inMemoryDatabaseBuilder<CacheDatabase>().setDriver(BundledSQLiteDriver()).build()
            val dao = cache.ticketDao()
            listOf("copper wire" to "101", "brass fittings" to "102").forEach { (description, serial) ->
                val now = Clock.System.now()
                dao.insert(TicketEntity(UUID.randomUUID(), account, TicketStatus.OPEN, serialNumber = serial, description = description, createdAt = now, updatedAt = now))
            }
            // Calls the PagingSource's load directly with a Refresh of no key and a load size of
            // 10, so no Pager is needed; the cast below throws if the result is not a Page.
            val found = dao.search(account, TicketFilter(searchText = "copper")).load(PagingSource.LoadParams.Refresh(null, 10, false))
            println("cache search for 'copper': ${(found as PagingSource.LoadResult.Page).data}")
            cache.close()
        }
    }
}
