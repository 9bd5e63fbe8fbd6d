/*
 * Reads and writes rows of the "customer" table through a Supabase client and returns each outcome
 * as an OperationResult instead of throwing. Fetching changed customers hands the owner,
 * timestamp, last id and limit to QueryFilters for the "modified_at" column. The other two methods
 * set deleted_at for one id or upsert a whole save. A RestException becomes a Failure holding the
 * exception, HttpRequestException and IOException become a bare Error, and any other exception
 * propagates.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.CustomerDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

class CustomerSupabaseSource(private val client: SupabaseClient) {

    suspend fun getCustomersModifiedSince(
        businessId: UUID,
        modifiedSince: Instant,
        lastId: UUID,
        limit: Int,
    ): OperationResult<List<CustomerDTO>> {
        return try {
            // Selects every column and decodes each returned row into a CustomerDTO, so the list
            // holds only what this request's filters admit.
            val customers = client.from("customer").select(Columns.ALL) {
                // Every paging value, including the "modified_at" column name, is passed unchanged
                // to QueryFilters, which applies it to this request builder.
                QueryFilters.applyFilters(
                    builder = this,
                    ownerId = businessId,
                    since = modifiedSince,
                    lastId = lastId,
                    limit = limit,
                    column = "modified_at",
                )
            }
                .decodeList<CustomerDTO>()
            OperationResult.Success(customers)
        } catch (exception: RestException) {
            exception.printStackTrace()
            OperationResult.Failure(ExceptionError(exception))
        } catch (exception: HttpRequestException) {
            exception.printStackTrace()
            OperationResult.Error()
        } catch (exception: IOException) {
            exception.printStackTrace()
            OperationResult.Error()
        }
    }

    suspend fun markCustomerDeleted(
        customerId: CustomerId,
        deletedAt: Instant?,
    ): OperationResult<Unit> {
        return try {
            client.from("customer").update(
                update = {
                    // A null value clears the column
                    set("deleted_at", deletedAt)
                },
            ) {
                // The eq filter confines the update to rows whose id equals customerId.
                filter { eq("id", customerId) }
            }
            OperationResult.Success(Unit)
        } catch (exception: RestException) {
            exception.printStackTrace()
            OperationResult.Failure(ExceptionError(exception))
        } catch (exception: HttpRequestException) {
            exception.printStackTrace()
            OperationResult.Error()
        } catch (exception: IOException) {
            exception.printStackTrace()
            OperationResult.Error()
        }
    }

    suspend fun upsertCustomer(save: CustomerSave): OperationResult<Unit> {
        return try {
            // The whole CustomerSave is sent as one row, inserted or merged with the existing row
            // whose key conflicts.
            client.from("customer").upsert(save)
            // Nothing is read back from the response, so success carries only Unit.
            OperationResult.Success(Unit)
        } catch (exception: RestException) {
            exception.printStackTrace()
            OperationResult.Failure(ExceptionError(exception))
        } catch (exception: HttpRequestException) {
            exception.printStackTrace()
            OperationResult.Error()
        } catch (exception: IOException) {
            exception.printStackTrace()
            OperationResult.Error()
        }
    }
}
