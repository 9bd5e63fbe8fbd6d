/*
 * Checks the ticket DAO's search against the two tickets described below. Each ticket is inserted
 * through Room, and its customer, commodity and item rows are written with raw SQL. Each test
 * instance opens its own in-memory cache and seeds it from init. Each test calls search with a
 * TicketFilter and compares the serial numbers of the first page, in order. The date tests depend
 * on the JVM default time zone, which one test switches and then restores.
 */
package com.dortano.offline.database.cache.dao

import androidx.room.useWriterConnection
import com.dortano.core.model.TicketFilter
import com.dortano.core.model.TicketStatus
import com.dortano.offline.database.cache.model.TicketEntity
import com.dortano.offline.database.converter.TypeConverters
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Two tickets that every filter tells apart: copper for Ada Lovelace (serial 42, open, total 100,
 * 10 March, gross 1000, net 800, value 1800) and brass for Bob Smith (serial 7, completed, total
 * 500, 12 March at 23:59:59.5, gross 50, net 40, value 40).
 */
class TicketSearchTest {
    private val database = openCache()
    private val dao = database.ticketDao()
    private val account = UUID.randomUUID()
    private val copperCommodity = UUID.randomUUID()
    private val copperCategory = UUID.randomUUID()
    private val brassCategory = UUID.randomUUID()
    private lateinit var copper: TicketEntity
    private lateinit var brass: TicketEntity

    /**
     * insertRow binds anything other than null, Long or Int as its toString text, so item amounts
     * go through TypeConverters.encode first.
     */
    private fun amount(text: String) = TypeConverters.encode(BigDecimal.parseString(text))

    /**
     * Built in the system default zone, the zone in which the date filters are expected to measure
     * whole days.
     */
    private fun localTime(day: Int, hour: Int, minute: Int, second: Int) =
        LocalDateTime(2026, 3, day, hour, minute, second).toInstant(TimeZone.currentSystemDefault())

    /**
     * Binds by 1-based position: null as SQL NULL, Long and Int as integers, and everything else,
     * UUIDs included, as text.
     */
    private suspend fun insertRow(sql: String, vararg values: Any?) = database.useWriterConnection { connection ->
        connection.usePrepared(sql) { statement ->
            values.forEachIndexed { index, value ->
                when (value) {
                    null -> statement.bindNull(index + 1)
                    is Long -> statement.bindLong(index + 1, value)
                    is Int -> statement.bindInt(index + 1, value)
                    else -> statement.bindText(index + 1, value.toString())
                }
            }
            statement.step()
        }
    }

    private suspend fun addTicket(
        serial: String, description: String, status: TicketStatus, total: String, createdAt: kotlinx.datetime.Instant,
        givenNames: String, familyName: String, commodity: UUID, commodityName: String, category: UUID,
        gross: String, tare: String, price: String, contamination: Int?,
    ): TicketEntity {
        val customer = UUID.randomUUID()
        val ticket = TicketEntity(
            UUID.randomUUID(), account, status, customerId = customer, serialNumber = serial, description = description,
            total = BigDecimal.parseString(total), createdAt = createdAt, updatedAt = createdAt,
        )
        dao.insert(ticket)
        insertRow("INSERT INTO customer (id, given_names, family_name) VALUES (?, ?, ?)", customer, givenNames, familyName)
        // The button name is the first two letters upper-cased, such as "CO" for Copper and "BR"
        // for Brass.
        insertRow("INSERT INTO commodity (id, name, button_name, category_id) VALUES (?, ?, ?, ?)", commodity, commodityName, commodityName.take(2).uppercase(), category)
        // One item per ticket, with zero deduction and multiplier 1, so net is gross minus tare
        // and value follows the worked sum in itemRangesFilterOnGrossNetAndValue.
        insertRow(
            "INSERT INTO item (id, ticket_id, commodity_id, gross, tare, deduction, price, contamination, multiplier) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            UUID.randomUUID(), ticket.id, commodity, amount(gross), amount(tare), amount("0"), amount(price), contamination, 1,
        )
        return ticket
    }

    private fun search(filter: TicketFilter) = runBlocking { dao.search(account, filter).firstPage().map { it.serialNumber } }

    private fun setUp() = runBlocking {
        copper = addTicket("42", "copper wire", TicketStatus.OPEN, "100", localTime(10, 12, 0, 0), "Ada", "Lovelace", copperCommodity, "Copper", copperCategory, "1000", "200", "2.5", 10)
        brass = addTicket("7", "brass", TicketStatus.COMPLETED, "500", localTime(12, 23, 59, 59).plus(500.milliseconds), "Bob", "Smith", UUID.randomUUID(), "Brass", brassCategory, "50", "10", "1", null)
    }

    init {
        setUp()
    }

    @AfterTest
    fun closeCache() = database.close()

    @Test
    fun everyWordOfTheTextMustMatch() {
        // "smith" matches Bob Smith and "BR" matches the brass ticket, whatever the case. "ada"
        // and "7" each match a different ticket, so no single ticket has both words and the result
        // is empty.
        assertEquals(listOf("7"), search(TicketFilter(searchText = "smith BR")))
        assertEquals(listOf("42"), search(TicketFilter(searchText = "42")))
        assertEquals(emptyList(), search(TicketFilter(searchText = "ada 7")))
    }

    @Test
    fun softDeletedTicketsAreLeftOut() {
        runBlocking { dao.softDelete(copper.id, account, copper.createdAt) }
        assertEquals(listOf("7"), search(TicketFilter()))
    }

    @Test
    fun ticketFieldsFilter() {
        assertEquals(listOf("7"), search(TicketFilter(status = TicketStatus.COMPLETED)))
        // Copper's total is 100 and brass's is 500, so 200 separates them.
        assertEquals(listOf("7"), search(TicketFilter(minTotal = BigDecimal.fromInt(200))))
        assertEquals(listOf("42"), search(TicketFilter(maxTotal = BigDecimal.fromInt(200))))
    }

    @Test
    fun createdDatesCoverWholeLocalDays() {
        assertEquals(listOf("7"), search(TicketFilter(createdFrom = LocalDate(2026, 3, 11))))
        // Brass, created at 23:59:59.5 on 12 March, is still inside createdTo 12 March. So the
        // bound runs to the very end of that day. Results come newest first.
        assertEquals(listOf("7", "42"), search(TicketFilter(createdTo = LocalDate(2026, 3, 12))))
        assertEquals(listOf("42"), search(TicketFilter(createdTo = LocalDate(2026, 3, 11))))
    }

    @Test
    fun createdToCoversADayOfTwentyFiveHours() {
        val systemZone = java.util.TimeZone.getDefault()
        // kotlinx-datetime takes the system zone from the JVM default, so this changes what
        // currentSystemDefault returns. The finally block puts the original zone back for the
        // other tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
        try {
            // 1 November 2026 ends daylight saving time there
            val late = LocalDateTime(2026, 11, 1, 23, 30).toInstant(TimeZone.currentSystemDefault())
            // From midnight EDT to 23:30 EST, 24.5 hours pass, so an end bound of the start plus
            // 24 hours would miss this ticket. The ticket has no customer or items, so only the
            // date filters decide.
            runBlocking { dao.insert(TicketEntity(UUID.randomUUID(), account, TicketStatus.OPEN, serialNumber = "9", createdAt = late, updatedAt = late)) }
            assertEquals(listOf("9"), search(TicketFilter(createdFrom = LocalDate(2026, 11, 1), createdTo = LocalDate(2026, 11, 1))))
        } finally {
            java.util.TimeZone.setDefault(systemZone)
        }
    }

    @Test
    fun commodityAndCategoryFilter() {
        assertEquals(listOf("42"), search(TicketFilter(commodityId = copperCommodity)))
        assertEquals(listOf("7"), search(TicketFilter(categoryId = brassCategory)))
    }

    @Test
    fun itemRangesFilterOnGrossNetAndValue() {
        // Gross is 1000 against 50 and net is 800 against 40. maxNet 40 keeps brass, so the bounds
        // are inclusive.
        assertEquals(listOf("42"), search(TicketFilter(minGross = BigDecimal.fromInt(100))))
        assertEquals(listOf("7"), search(TicketFilter(maxGross = BigDecimal.fromInt(100))))
        assertEquals(listOf("42"), search(TicketFilter(minNet = BigDecimal.fromInt(41))))
        assertEquals(listOf("7"), search(TicketFilter(maxNet = BigDecimal.fromInt(40))))
        // copper: (1000 - 200) * 2.5 * 90 / 100 = 1800
        assertEquals(listOf("42"), search(TicketFilter(minValue = BigDecimal.fromInt(1800))))
        // Brass's value is (50 - 10) * 1 = 40, with its null contamination counted as none.
        // Copper, at 1800, falls just outside 1799.
        assertEquals(listOf("7"), search(TicketFilter(maxValue = BigDecimal.fromInt(1799))))
    }

    @Test
    fun filtersSetTogetherBindInOrder() {
        // Each range has min equal to max at copper's own value, so copper comes back only if each
        // of the fourteen values reaches its own clause.
        val all = TicketFilter(
            searchText = "copper ada", status = TicketStatus.OPEN, minTotal = BigDecimal.fromInt(100), maxTotal = BigDecimal.fromInt(100),
            createdFrom = LocalDate(2026, 3, 10), createdTo = LocalDate(2026, 3, 10), commodityId = copperCommodity,
            categoryId = copperCategory, minGross = BigDecimal.fromInt(1000), maxGross = BigDecimal.fromInt(1000),
            minNet = BigDecimal.fromInt(800), maxNet = BigDecimal.fromInt(800), minValue = BigDecimal.fromInt(1800), maxValue = BigDecimal.fromInt(1800),
        )
        assertEquals(listOf("42"), search(all))
    }
}
