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
    suspend fun fetchTicketsModifiedSince(
        userId: UUID, modifiedSince: Instant, lastId: UUID, limit: Int
    ): OperationResult<List<TicketDTO>> {
        return try {
            val ticketRepo = supabaseClient.from("ticket")

            OperationResult.Success(
                ticketRepo.select(columns = Columns.ALL) {
                    // The column name given here is the one the filters use for the modified-since
                    // cursor, with lastId and limit paging through the results.
                    QueryFilters.applyFilters(this, userId, modifiedSince, lastId, limit, "modified_at")
                }.decodeList<TicketDTO>()
            )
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

    suspend fun createTicket(
        customerId: UUID, vehicleId: UUID, scheduledAt: Instant
    ): OperationResult<Unit> {
        return try {
            val ticketRepo = supabaseClient.from("ticket")
            // The insert takes a list, so the single ticket is wrapped in a one-element list.
            ticketRepo.insert(listOf(CreateTicket(customerId, vehicleId, scheduledAt)))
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

    suspend fun updateTicketStatus(
        uuid: UUID, status: TicketStatus
    ): OperationResult<Unit> = updateTicketById(uuid) { this.applyStatusFilter(status, it) }

    suspend fun updateTicketCustomer(uuid: UUID, customerId: UUID?): OperationResult<Unit> =
        updateTicketById(uuid) {
            this.applyCustomerFilter(customerId, it)
        }

    suspend fun updateTicketVehicle(uuid: UUID, vehicleId: UUID?): OperationResult<Unit> =
        updateTicketById(uuid) {
            this.applyVehicleFilter(vehicleId, it)
        }

    suspend fun updateTicketBusinessClient(
        uuid: UUID, businessClientId: UUID?
    ): OperationResult<Unit> = updateTicketById(uuid) { this.applyBusinessClientFilter(businessClientId, it) }

    suspend fun updateTicketDescription(uuid: UUID, description: String): OperationResult<Unit> =
        updateTicketById(uuid) { this.applyDescriptionFilter(description, it) }

    // Moves every ticket of the old customer over to the new customer.
    suspend fun reassignCustomerTickets(
        oldCustomerId: UUID, newCustomerId: UUID
    ): OperationResult<Unit> {
        return try {
            val ticketRepo = supabaseClient.from("ticket")

            // This is a bulk update with no id filter, so it changes every row whose customer_id
            // equals the old id, and matching zero rows still counts as success.
            ticketRepo.update({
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
     * Every single-ticket update funnels through here so all of them share one error mapping and
     * touch only the row whose id matches.
     */
    private suspend fun updateTicketById(
        uuid: UUID, filterBuilder: (PostgrestUpdate) -> Unit
    ): OperationResult<Unit> {
        return try {
            val ticketRepo = supabaseClient.from("ticket")

            // The lambda runs with the PostgrestUpdate as receiver and only adds columns to set;
            // the row filter is attached separately below.
            ticketRepo.update({
                filterBuilder(this)
            }) {
                filter {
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

    private fun applyStatusFilter(status: TicketStatus, filter: PostgrestUpdate) {
        // The status is stored as its toString() text, so renaming a TicketStatus entry changes
        // what gets written to the column.
        filter.set("status", status.toString())
    }

    private fun applyCustomerFilter(uuid: UUID?, filter: PostgrestUpdate) {
        // A null id clears the column with SQL NULL rather than writing a wrapped value, so
        // passing null detaches the ticket from its customer.
        uuid?.let { filter.set("customer_id", CustomerId(it)) } ?: filter.setToNull("customer_id")
    }

    private fun applyVehicleFilter(uuid: UUID?, filter: PostgrestUpdate) {
        uuid?.let { filter.set("vehicle_id", VehicleId(it)) } ?: filter.setToNull("vehicle_id")
    }

    private fun applyBusinessClientFilter(uuid: UUID?, filter: PostgrestUpdate) {
        // Same null handling as the customer and vehicle columns: null clears the link.
        uuid?.let { filter.set("business_client_id", BusinessClientId(it)) }
            ?: filter.setToNull("business_client_id")
    }

    private fun applyDescriptionFilter(description: String, filter: PostgrestUpdate) {
        filter.set("description", description)
    }
}
