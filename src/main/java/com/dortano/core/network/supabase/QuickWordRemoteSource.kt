/*
 * Reads, upserts and deletes rows of the quick_word table through the Supabase Postgrest client
 * held by the class. Each method sends one request and maps its outcome into an OperationResult,
 * printing the stack trace of any caught exception first. The methods share only the client and
 * need no particular call order.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.AccountId
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.QuickWordSave
import com.dortano.core.network.model.QuickWordDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import java.io.IOException
import java.util.UUID

/**
 * Every call here reports its outcome through OperationResult and never throws. Exceptions of type
 * RestException become Failure carrying the exception, while HttpRequestException and
 * IOException become a bare Error.
 */
class QuickWordRemoteSource(private val client: SupabaseClient) {
    suspend fun fetchQuickWords(accountId: UUID): OperationResult<List<QuickWordDTO>> {
        return try {
            // The UUID is wrapped in AccountId before comparing it with the account_id column, so
            // an account with no rows yields an empty list inside Success, not an error.
            val list: List<QuickWordDTO> = client.from("quick_word")
                .select { filter { eq("account_id", AccountId(accountId)) } }
                .decodeList<QuickWordDTO>()

            OperationResult.Success(list)
        } catch (e: RestException) {
            e.printStackTrace()
            // Failure keeps the exception so callers can inspect the server's error, while the
            // transport errors below drop the cause.
            OperationResult.Failure(ExceptionError(e))
        } catch (e: HttpRequestException) {
            e.printStackTrace()
            OperationResult.Error()
        } catch (e: IOException) {
            e.printStackTrace()
            OperationResult.Error()
        }
    }

    suspend fun saveQuickWords(quickWords: List<QuickWordSave>): OperationResult<Unit> {
        return try {
            // The whole list goes in one request: rows whose key already exists are updated and
            // the rest are inserted.
            client.from("quick_word").upsert(quickWords)
            OperationResult.Success(Unit)
        } catch (e: RestException) {
            e.printStackTrace()
            OperationResult.Failure(ExceptionError(e))
        } catch (e: HttpRequestException) {
            e.printStackTrace()
            OperationResult.Error()
        } catch (e: IOException) {
            e.printStackTrace()
            OperationResult.Error()
        }
    }

    suspend fun deleteQuickWord(quickWordId: UUID): OperationResult<Unit> {
        return try {
            // A quickWordId that matches no row deletes nothing and still returns Success.
            client.from("quick_word").delete { filter { eq("id", QuickWordId(quickWordId)) } }
            OperationResult.Success(Unit)
        } catch (e: RestException) {
            e.printStackTrace()
            OperationResult.Failure(ExceptionError(e))
        } catch (e: HttpRequestException) {
            e.printStackTrace()
            OperationResult.Error()
        } catch (e: IOException) {
            e.printStackTrace()
            OperationResult.Error()
        }
    }
}
