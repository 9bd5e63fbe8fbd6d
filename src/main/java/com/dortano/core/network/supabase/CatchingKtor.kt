package com.dortano.core.network.supabase

import co.touchlab.kermit.Logger
import com.dortano.core.model.AppException
import com.dortano.core.model.OperationResult
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import java.io.IOException

/**
 * Runs a server call, turning an unreachable server into NetworkFailure and a rejection into a
 * Failure with the server's error.
 */
internal inline fun <T> catchingKtor(block: () -> OperationResult<T>): OperationResult<T> =
    try {
        // Any exception other than the three caught below reaches the caller.
        block()
    } catch (e: IOException) {
        // Both IOException and HttpRequestException become NetworkFailure, and neither is logged.
        OperationResult.NetworkFailure()
    } catch (e: RestException) {
        Logger.withTag("catchingKtor").e(e) { "Request rejected: ${e.message}" }
        // The server's error text becomes the message of the Failure's cause.
        OperationResult.Failure(AppException(e.error))
    } catch (e: HttpRequestException) {
        OperationResult.NetworkFailure()
    }
