/*
 * Fetches and inserts rows of the business_client table through Supabase Postgrest and returns
 * every caught outcome as an OperationResult. Both methods map errors the same way: a
 * RestException becomes a Failure holding the exception, while an HttpRequestException or
 * IOException becomes an Error with no details. Each caught exception has its stack trace printed
 * first, and exceptions of other types propagate.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.BusinessClientSave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.BusinessClientDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

class BusinessClientRemoteDataSource(private val supabase: SupabaseClient) {
    /**
     * The select builder and paging arguments go to QueryFilters.applyFilters with modified_at as
     * the column name. decodeList is called inside the try, so its exceptions become results only
     * if they are of the three caught types.
     */
    suspend fun getModifiedBusinessClients(companyId: UUID?, modifiedSince: Instant?, lastId: UUID?, limit: Int): OperationResult<List<BusinessClientDTO>> {
        try {
            val response = supabase.from("business_client")
                .select  {
                    QueryFilters.applyFilters(this, companyId, modifiedSince, lastId, limit, "modified_at")
                }

            return OperationResult.Success(response.decodeList())
        }
        catch (exception: RestException) {
            exception.printStackTrace()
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

    suspend fun saveBusinessClient(businessClient: BusinessClientSave): OperationResult<Unit> {
        try {
            // Uses insert rather than upsert, so the record is always sent as a new row, in a
            // one-element list.
            supabase.from("business_client")
                .insert(
                    listOf(businessClient),
                )

            return OperationResult.Success(Unit)
        }
        catch (exception: RestException) {
            exception.printStackTrace()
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
