/*
 * Reads, creates and updates rows of the "ticket" table through a Supabase Postgrest client and
 * wraps each outcome in OperationResult. Each call catches RestException as a Failure that keeps
 * the exception, and HttpRequestException or IOException as a bare Error, after printing the stack
 * trace. Single-ticket edits pass a field-setting lambda to updateTicketById. That method runs the
 * lambda inside the update body and then filters by id. The private apply helpers each set one
 * column.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.BusinessClientId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.TicketDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.PostgrestUpdate
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

class TicketSupabaseDataSource(private val supabaseClient: SupabaseClient) {
    /**
     * Selects all columns. The user id, cursor values, limit and the column name "modified_at" are
     * passed to QueryFilters.applyFilters, which shapes the query. The decoded rows are returned
     * in Success.
     */
    suspend fun fetchTicketsModifiedSince(
        userId: UUID, modifiedSince: Instant, lastId: UUID, limit: Int
    ): OperationResult<List<TicketDTO>> {
        return try {
            OperationResult.Success(
                supabaseClient.from("ticket").select(columns = Columns.ALL) {
                    QueryFilters.applyFilters(this, userId, modifiedSince, lastId, limit, "modified_at")
                }.decodeList<TicketDTO>()
            )
        } catch (ex: RestException) {
            // A RestException comes from an error reported by the server, so its details are kept
            // in Failure. Transport failures below lose them and become Error.
            ex.printStackTrace()
            return OperationResult.Failure(ExceptionError(ex))
        } catch (ex: HttpRequestException) {
            ex.printStackTrace()
            return OperationResult.Error()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return OperationResult.Error()
        }
    }

    suspend fun createTicket(
        customerId: UUID, vehicleId: UUID, scheduledAt: Instant
    ): OperationResult<Unit> {
        return try {
            // insert takes a list, so the single new row is wrapped in one. The response is not
            // decoded, so success carries only Unit.
            supabaseClient.from("ticket").insert(listOf(CreateTicket(customerId, vehicleId, scheduledAt)))
            OperationResult.Success(Unit)
        } catch (ex: RestException) {
            ex.printStackTrace()
            return OperationResult.Failure(ExceptionError(ex))
        } catch (ex: HttpRequestException) {
            ex.printStackTrace()
            return OperationResult.Error()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return OperationResult.Error()
        }
    }

    /**
     * The status is written as the text of its toString().
     */
    suspend fun updateTicketStatus(
        uuid: UUID, status: TicketStatus
    ): OperationResult<Unit> = updateTicketById(uuid) { applyStatus(status, it) }

    /**
     * A null customerId clears customer_id on the ticket rather than leaving it unchanged.
     */
    suspend fun updateTicketCustomer(uuid: UUID, customerId: UUID?): OperationResult<Unit> =
        updateTicketById(uuid) {
            applyCustomer(customerId, it)
        }

    /**
     * A null vehicleId sets vehicle_id to null.
     */
    suspend fun updateTicketVehicle(uuid: UUID, vehicleId: UUID?): OperationResult<Unit> =
        updateTicketById(uuid) {
            applyVehicle(vehicleId, it)
        }

    /**
     * A null businessClientId sets business_client_id to null.
     */
    suspend fun updateTicketBusinessClient(
        uuid: UUID, businessClientId: UUID?
    ): OperationResult<Unit> = updateTicketById(uuid) { applyBusinessClient(businessClientId, it) }

    suspend fun updateTicketDescription(uuid: UUID, description: String): OperationResult<Unit> =
        updateTicketById(uuid) { applyDescription(description, it) }

    // Moves every ticket of the old customer over to the new customer.
    suspend fun reassignCustomerTickets(
        oldCustomerId: UUID, newCustomerId: UUID
    ): OperationResult<Unit> {
        return try {
            // There is no id filter, so every row whose customer_id equals the old id is changed
            // in one request. Zero matching rows still gives Success.
            supabaseClient.from("ticket").update({
                set("customer_id", CustomerId(newCustomerId))
            }) {
                filter {
                    eq("customer_id", CustomerId(oldCustomerId))
                }
            }
            OperationResult.Success(Unit)
        } catch (ex: RestException) {
            ex.printStackTrace()
            return OperationResult.Failure(ExceptionError(ex))
        } catch (ex: HttpRequestException) {
            ex.printStackTrace()
            return OperationResult.Error()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return OperationResult.Error()
        }
    }

    /**
     * This is shared by all single-ticket setters. The caller's lambda chooses the columns, and
     * this method supplies the id filter and the error mapping.
     */
    private suspend fun updateTicketById(
        uuid: UUID, applyFields: (PostgrestUpdate) -> Unit
    ): OperationResult<Unit> {
        return try {
            supabaseClient.from("ticket").update({
                // Passing the PostgrestUpdate receiver lets the private apply helpers call set or
                // setToNull on the same update.
                applyFields(this)
            }) {
                filter {
                    // The affected row count is not checked, so an unknown id still returns
                    // Success.
                    eq("id", TicketId(uuid))
                }
            }
            OperationResult.Success(Unit)
        } catch (ex: RestException) {
            ex.printStackTrace()
            return OperationResult.Failure(ExceptionError(ex))
        } catch (ex: HttpRequestException) {
            ex.printStackTrace()
            return OperationResult.Error()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return OperationResult.Error()
        }
    }

    private fun applyStatus(status: TicketStatus, update: PostgrestUpdate) {
        update.set("status", status.toString())
    }

    private fun applyCustomer(uuid: UUID?, update: PostgrestUpdate) {
        // For example, applyCustomer(null, u) calls setToNull("customer_id"), while a non-null id
        // sets customer_id to CustomerId(id).
        uuid?.let { update.set("customer_id", CustomerId(it)) } ?: update.setToNull("customer_id")
    }

    private fun applyVehicle(uuid: UUID?, update: PostgrestUpdate) {
        uuid?.let { update.set("vehicle_id", VehicleId(it)) } ?: update.setToNull("vehicle_id")
    }

    private fun applyBusinessClient(uuid: UUID?, update: PostgrestUpdate) {
        uuid?.let { update.set("business_client_id", BusinessClientId(it)) }
            ?: update.setToNull("business_client_id")
    }

    /**
     * An empty string is written as is and does not clear the column.
     */
    private fun applyDescription(description: String, update: PostgrestUpdate) {
        update.set("description", description)
    }
}
