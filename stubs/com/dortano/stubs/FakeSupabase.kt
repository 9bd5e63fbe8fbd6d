/*
 * Stand-in for the hosted Supabase server, which can't be had here: an in-process HTTP server on a
 * free port of 127.0.0.1 with in-memory tables of JSON rows. It serves only what the data sources
 * send: PostgREST reads and writes under /rest/v1/, and the create-user function.
 */
package com.dortano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private typealias Row = Map<String, JsonElement>
private typealias Condition = (Row) -> Boolean

class FakeSupabase : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tables = mutableMapOf<String, MutableList<Row>>()

    /** The URL to give SupabaseConfig. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/rest/v1/") { exchange -> exchange.use { serveRest(it) } }
        server.createContext("/functions/v1/create-user") { exchange -> exchange.use { createUser(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    private fun serveRest(exchange: HttpExchange) {
        val table = table(exchange.requestURI.path.removePrefix("/rest/v1/"))
        val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val matches = params.filter { it.first !in RESERVED }.map { (key, value) ->
            if (key == "or" || key == "and") group(key, value) else condition(key, value)
        }.let { conditions -> { row: Row -> conditions.all { it(row) } } }
        val prefer = exchange.requestHeaders["Prefer"].orEmpty().joinToString(",")
        val now = JsonPrimitive(Instant.now().toString())

        val written: List<Row> = when (exchange.requestMethod) {
            "GET" -> return reply(exchange, 200, JsonArray(select(table, params, matches)))
            "POST" -> {
                val rows = when (val body = Json.parseToJsonElement(read(exchange))) {
                    is JsonArray -> body.map { it.jsonObject }
                    else -> listOf(body.jsonObject)
                }
                val upsert = "resolution=merge-duplicates" in prefer
                // Only a clash on id is refused with 409 here. PostgreSQL also refuses a duplicate
                // in any other unique column. An upsert here merges on id, even where on_conflict
                // names other columns.
                val taken = rows.firstOrNull { row -> !upsert && table.any { it["id"] == row["id"] } }
                if (taken != null) return reply(exchange, 409, duplicate(exchange, taken))
                rows.map { row ->
                    val index = table.indexOfFirst { it["id"] == row["id"] }
                    if (index >= 0) {
                        table[index] = table[index] + row + ("modified_at" to now)
                        table[index]
                    } else {
                        insert(table, row, now)
                    }
                }
            }
            "PATCH" -> {
                val changes = Json.parseToJsonElement(read(exchange)).jsonObject + ("modified_at" to now)
                table.indices.filter { matches(table[it]) }.map { table[it] = table[it] + changes; table[it] }
            }
            "DELETE" -> table.filter(matches).also { table.removeAll(it) }
            else -> return reply(exchange, 405, null)
        }
        // Every write in this stub answers 201, PATCH and DELETE included. PostgREST gives 201
        // only for inserts and 200 or 204 for updates and deletes.
        reply(exchange, 201, JsonArray(written.map(::JsonObject)).takeIf { "return=representation" in prefer })
    }

    /** Creates a user row from {email, name, license} and answers {user_id}. */
    private fun createUser(exchange: HttpExchange) {
        val request = Json.parseToJsonElement(read(exchange)).jsonObject
        val email = request["email"]?.jsonPrimitive?.content.orEmpty()
        val users = table("user")
        val refusal = when {
            email.isBlank() -> "email is required"
            users.any { it["email"]?.jsonPrimitive?.content == email } -> "email $email is already taken"
            else -> null
        }
        if (refusal != null) {
            val bytes = refusal.toByteArray()
            exchange.sendResponseHeaders(400, bytes.size.toLong())
            return exchange.responseBody.write(bytes)
        }
        val user = mapOf(
            "email" to JsonPrimitive(email),
            "name" to (request["name"] ?: JsonNull),
            "weighmaster_license" to (request["license"] ?: JsonNull),
        )
        val id = insert(users, user, JsonPrimitive(Instant.now().toString())).getValue("id")
        reply(exchange, 200, buildJsonObject { put("user_id", id) })
    }

    /** Adds a new row, with the id and timestamps that the database gives a row that lacks them. */
    private fun insert(table: MutableList<Row>, row: Row, now: JsonPrimitive): Row {
        val id = "id" to JsonPrimitive(UUID.randomUUID().toString())
        return (DEFAULTS.associateWith { now } + id + row).also { table += it }
    }

    private fun duplicate(exchange: HttpExchange, row: Row) = buildJsonObject {
        put("code", JsonPrimitive("23505"))
        put("details", JsonPrimitive("Key (id)=(${row["id"]?.jsonPrimitive?.content}) already exists."))
        put("hint", JsonNull)
        put("message", JsonPrimitive("duplicate key value violates unique constraint \"${exchange.requestURI.path.substringAfterLast('/')}_pkey\""))
    }

    private fun select(table: List<Row>, params: List<Pair<String, String>>, matches: Condition): List<JsonObject> {
        val order = params.filter { it.first == "order" }.flatMap { it.second.split(",") }.map { it.split(".") }
        val comparator = order.map { (column, direction) ->
            Comparator<Row> { a, b -> compare(a[column], b[column]) * if (direction == "desc") -1 else 1 }
        }.reduceOrNull { first, next -> first.then(next) }
        val limit = params.lastOrNull { it.first == "limit" }?.second?.toInt() ?: Int.MAX_VALUE
        val columns = params.lastOrNull { it.first == "select" }?.second ?: "*"
        return table.filter(matches).let { if (comparator == null) it else it.sortedWith(comparator) }
            .take(limit).map { row -> JsonObject(project(row, columns)) }
    }

    /**
     * Keeps the listed columns; "table!table_column_fkey(…)" embeds the rows of that table whose
     * column holds this row's id.
     */
    private fun project(row: Row, columns: String): Row =
        if (columns == "*") row else splitTopLevel(columns).associate { column ->
            if ('(' !in column) return@associate column to (row[column] ?: JsonNull)
            val table = column.substringBefore('!')
            val key = column.substringAfter('!').substringBefore('(').removePrefix("${table}_").removeSuffix("_fkey")
            val inner = column.substringAfter('(').removeSuffix(")")
            table to JsonArray(table(table).filter { it[key] == row["id"] }.map { JsonObject(project(it, inner)) })
        }

    /** A "column=op.value" filter. */
    private fun condition(column: String, filter: String): Condition {
        val (operator, operand) = filter.split(".", limit = 2)
        // Unlike PostgREST, "is" here matches only null, so is.true and is.false never match. Any
        // other operator, such as neq or like, throws instead of filtering.
        return when (operator) {
            "eq" -> { row -> compareOrNull(row[column], operand) == 0 }
            "gt" -> { row -> (compareOrNull(row[column], operand) ?: 0) > 0 }
            "gte" -> { row -> (compareOrNull(row[column], operand) ?: -1) >= 0 }
            "lt" -> { row -> (compareOrNull(row[column], operand) ?: 0) < 0 }
            "lte" -> { row -> (compareOrNull(row[column], operand) ?: 1) <= 0 }
            "is" -> { row -> operand == "null" && (row[column] ?: JsonNull) == JsonNull }
            "in" -> {
                val values = splitTopLevel(operand.removeSurrounding("(", ")"))
                ({ row -> values.any { compareOrNull(row[column], it) == 0 } })
            }
            else -> error("unsupported filter $operator")
        }
    }

    /** An "or=(…)" or "and=(…)" group, whose items are "column.op.value" or nested groups. */
    private fun group(kind: String, items: String): Condition {
        val conditions = splitTopLevel(items.removeSurrounding("(", ")")).map { item ->
            val nested = item.substringBefore("(")
            if (nested == "or" || nested == "and") group(nested, item.removePrefix(nested))
            else item.split(".", limit = 2).let { (column, filter) -> condition(column, filter) }
        }
        return if (kind == "or") { row -> conditions.any { it(row) } } else { row -> conditions.all { it(row) } }
    }

    private fun read(exchange: HttpExchange) = exchange.requestBody.readBytes().decodeToString()

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement?) {
        val bytes = body?.toString()?.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private companion object {
        /**
         * offset is ignored in this stub, so no rows are skipped, whereas PostgREST skips that
         * many rows before applying the limit.
         */
        val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

        /** What the database fills in on insert when a row leaves it out (the id apart). */
        val DEFAULTS = listOf("created_at", "modified_at")

        fun splitTopLevel(text: String): List<String> {
            val parts = mutableListOf(StringBuilder())
            var depth = 0
            for (c in text) {
                if (c == ',' && depth == 0) parts += StringBuilder() else {
                    if (c == '(') depth++
                    if (c == ')') depth--
                    if (!c.isWhitespace()) parts.last().append(c)
                }
            }
            return parts.map { it.toString() }.filter { it.isNotEmpty() }
        }

        fun instantOrNull(text: String) = runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()

        /** Timestamps compare as instants, anything else as text; a null cell matches nothing. */
        fun compareOrNull(cell: JsonElement?, operand: String): Int? {
            val text = (cell as? JsonPrimitive)?.takeIf { it != JsonNull }?.content ?: return null
            val instants = instantOrNull(text) to instantOrNull(operand)
            // Non-timestamp cells compare as text, so "10" sorts before "9". PostgreSQL compares
            // numeric columns as numbers.
            return instants.first?.let { first -> instants.second?.let { first.compareTo(it) } } ?: text.compareTo(operand)
        }

        /** Orders rows on one column, nulls last. */
        fun compare(a: JsonElement?, b: JsonElement?): Int {
            val other = (b as? JsonPrimitive)?.takeIf { it != JsonNull }?.content ?: return if (a == null || a == JsonNull) 0 else -1
            return compareOrNull(a, other) ?: 1
        }
    }
}
