/*
 * Reads and writes rows of the bill_of_lading table through the Supabase Postgrest client.
 * Fetching returns the decoded DTOs and lets any exception reach the caller. Saving wraps its
 * outcome in an OperationResult: server errors carry the exception, while network errors carry
 * nothing.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.BillOfLadingSave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.BillOfLadingDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

class BillOfLadingRemoteDataSource(private val supabase: SupabaseClient) {
    /**
     * The paging arguments go unchanged to QueryFilters.applyFilters, with modified_at as the
     * column name, so the handling of nulls and the limit is decided there.
     */
    suspend fun getModifiedBillsOfLading(companyId: UUID?, modifiedSince: Instant?, lastId: UUID?, limit: Int): List<BillOfLadingDTO> {
        val response = supabase.from("bill_of_lading")
            .select {
                QueryFilters.applyFilters(this, companyId, modifiedSince, lastId, limit, "modified_at")
            }

        return response.decodeList()
    }

    suspend fun saveBillOfLading(billOfLading: BillOfLadingSave): OperationResult<Unit> {
        try {
            supabase.from("bill_of_lading")
                .upsert(
                    listOf(billOfLading),
                )

            return OperationResult.Success(Unit)
        }
        catch (exception: RestException) {
            exception.printStackTrace()
            // Only a RestException keeps its cause, wrapped in ExceptionError; the transport
            // failures below return a bare Error.
            return OperationResult.Failure(ExceptionError(exception))
        }
        catch (exception: HttpRequestException) {
            exception.printStackTrace()
            return OperationResult.Error()
        }
        catch (exception: IOException) {
            exception.printStackTrace()
            return OperationResult.Error()
        }
    }
}
