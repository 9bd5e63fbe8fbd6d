/*
 * Wraps reads and writes of the "price" table through the injected Supabase client, turning
 * outcomes into OperationResult values. fetchPrices builds a select, lets QueryFilters shape it
 * and decodes the rows as PriceDTO. upsertPrice sends one PriceSave row. Both map RestException to
 * Failure and HttpRequestException or IOException to a bare Error, printing the stack trace first.
 */
package com.dortano.core.network.supabase

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.PriceDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import kotlinx.datetime.Instant
import java.io.IOException
import java.util.UUID

class PriceRepository(private val client: SupabaseClient) {
    suspend fun fetchPrices(
        userId: UUID,
        since: Instant,
        storeId: UUID,
        limit: Int,
    ): OperationResult<List<PriceDTO>> =
        try {
            OperationResult.Success(
                client
                    .from("price")
                    .select {
                        // The select builder is passed as the receiver together with all four
                        // arguments and "created_at" as a column name, so the query's conditions
                        // and row cap come from QueryFilters.
                        QueryFilters.applyFilters(this, userId, since, storeId, limit,"created_at")
                    }.decodeList<PriceDTO>(),
            )
        } catch (throwable: RestException) {
            throwable.printStackTrace()
            // Only RestException keeps the thrown exception in the result, so callers can inspect
            // it. The HttpRequestException and IOException branches return an Error with nothing
            // attached. Any other exception propagates to the caller.
            OperationResult.Failure(ExceptionError(throwable))
        } catch (throwable: HttpRequestException) {
            throwable.printStackTrace()
            OperationResult.Error()
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            OperationResult.Error()
        }

    suspend fun upsertPrice(
        userId: UUID,
        storeId: UUID,
        price: BigDecimal,
    ): OperationResult<Unit> =
        try {
            // A one-element list means each call upserts a single row, and the fourth PriceSave
            // argument is always null here.
            client
                .from("price")
                .upsert(
                    listOf(PriceSave(userId, storeId, price, null)),
                    )
            // This is reached only if upsert returns without throwing, and any response body is
            // ignored.
            OperationResult.Success(Unit)
        } catch (throwable: RestException) {
            throwable.printStackTrace()
            // Error handling matches fetchPrices: only this branch keeps the exception, and
            // unlisted exception types propagate.
            OperationResult.Failure(ExceptionError(throwable))
        } catch (throwable: HttpRequestException) {
            throwable.printStackTrace()
            OperationResult.Error()
        } catch (throwable: IOException) {
            throwable.printStackTrace()
            OperationResult.Error()
        }
}
