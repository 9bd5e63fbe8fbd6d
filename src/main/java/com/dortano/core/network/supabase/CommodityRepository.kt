/*
 * Wraps Supabase Postgrest calls on the "commodity" table: a filtered, paged fetch of rows, a
 * single-row upsert, and setting or clearing deleted_at on one row. Each method maps the outcome
 * to an OperationResult in the same way. RestException becomes Failure carrying the exception,
 * while HttpRequestException and IOException become Error with no detail. The methods share only
 * the client, so no call order is needed.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.model.CommodityDTO
import com.dortano.core.network.filter.QueryFilters
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

class CommodityRepository(
    private val client: SupabaseClient,
) {

    suspend fun fetchModifiedSince(
        commodityId: UUID,
        modifiedAt: Instant,
        userId: UUID,
        pageSize: Int,
    ): OperationResult<List<CommodityDTO>> {
        return try {
            // The select block hands its builder to QueryFilters together with the user,
            // timestamp, id, page size and column name, and the rows that come back are decoded as
            // CommodityDTO.
            val commodities = client.from("commodity").select {
                QueryFilters.applyFilters(this, userId, modifiedAt, commodityId, pageSize, "modified_at")
            }.decodeList<CommodityDTO>()

            OperationResult.Success(commodities)
        } catch (throwable: RestException) {
            throwable.printStackTrace()
            // Only server-side REST errors keep the exception in the result, so callers can tell
            // them apart from transport errors, which arrive as a bare Error.
            OperationResult.Failure(
                ExceptionError(throwable),
            )
        } catch (throwable: HttpRequestException) {
            throwable.printStackTrace()
            OperationResult.Error()
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            OperationResult.Error()
        }
    }

    suspend fun saveCommodities(
        commoditySave: CommoditySave,
    ): OperationResult<Unit> {
        return try {
            // The single save is wrapped in a one-element list, so exactly one row is inserted or
            // updated, and Success carries no row data back.
            client.from("commodity").upsert(
                listOf(commoditySave),
            )
            OperationResult.Success(Unit)
        } catch (throwable: RestException) {
            throwable.printStackTrace()
            OperationResult.Failure(
                ExceptionError(throwable),
            )
        } catch (throwable: HttpRequestException) {
            throwable.printStackTrace()
            OperationResult.Error()
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            OperationResult.Error()
        }
    }

    // A null deletedAt clears the column again.
    suspend fun softDelete(
        commodityId: UUID,
        deletedAt: Instant?,
    ): OperationResult<Unit> {
        return try {
            client.from("commodity").update(
                {
                    set("deleted_at", deletedAt)
                },
            ) {
                // The update touches only the row whose id matches. No affected-row count is
                // checked, so an unknown id still returns Success.
                filter {
                    eq("id", CommodityId(commodityId))
                }
            }
            OperationResult.Success(Unit)
        } catch (throwable: RestException) {
            throwable.printStackTrace()
            OperationResult.Failure(
                ExceptionError(throwable),
            )
        } catch (throwable: HttpRequestException) {
            throwable.printStackTrace()
            OperationResult.Error()
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            OperationResult.Error()
        }
    }

}
