package com.dortano.core.model

/**
 * The outcome of a data call: its data, a failure with its cause, or an error with none.
 */
sealed class OperationResult<out T> {
    /**
     * A call that completes with no data uses Success(Unit).
     */
    data class Success<T>(val data: T) : OperationResult<T>()

    /** The server rejected the call; [error] says why. */
    data class Failure(val error: DataError) : OperationResult<Nothing>()

    /** The call did not complete (HTTP or I/O); no cause is kept. */
    class Error : OperationResult<Nothing>()

    /** The server could not be reached. */
    class NetworkFailure : OperationResult<Nothing>()
}

/** What a [OperationResult.Failure] holds. */
interface DataError

/**
 * This wraps any throwable as a Failure's cause, as CommodityRepository does with RestException.
 */
data class ExceptionError(val exception: Throwable) : DataError

/**
 * The message carries the server's error text; catchingKtor builds one from each RestException.
 */
class AppException(message: String) : Exception(message), DataError
