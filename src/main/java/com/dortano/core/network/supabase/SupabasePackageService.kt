/*
 * Reads and writes rows of the Supabase "package" table and turns every outcome into an
 * OperationResult. A fetch pages through changed rows, an insert creates one row, and a set of
 * setters each rewrite one column of a single row. All setters go through one private patch
 * routine that builds the update from an extension on PostgrestUpdate. All the public methods
 * handle errors the same way: RestException becomes Failure, while HttpRequestException and
 * IOException become a bare Error.
 */
package com.dortano.core.network.supabase

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.common.SerializableDecimal
import com.dortano.core.common.normalize
import com.dortano.core.model.BillOfLadingId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.model.PackageId
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.PackageDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.PostgrestUpdate
import java.io.IOException
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * Holds only the injected client and no other state, so calls are independent and may run in any
 * order.
 */
class SupabasePackageService(
    private val client: SupabaseClient,
) {
    /**
     * Returns the decoded page as Success, or a Failure or Error built in the catch blocks below.
     */
    suspend fun fetchModifiedPackages(
        packageId: UUID,
        since: Instant,
        cursor: UUID?,
        limit: Int,
    ): OperationResult<List<PackageDTO>> {
        return try {
            val query = client
                .from("package")
                .select {
                    // The select builder and every paging argument go to QueryFilters, with
                    // "modified_at" given as the column name.
                    QueryFilters.applyFilters(
                        this,
                        packageId,
                        since,
                        cursor,
                        limit,
                        "modified_at",
                    )
                }

            OperationResult.Success(query.decodeList<PackageDTO>())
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

    /**
     * Sends a one-element list so the insert writes exactly one CreatePackage row, with the raw
     * UUIDs wrapped in the PackageId and CommodityId types.
     */
    suspend fun insertPackage(
        packageId: UUID,
        commodityId: UUID,
        createdAt: Instant,
    ): OperationResult<Unit> {
        return try {
            client.from("package").insert(
                listOf(
                    CreatePackage(
                        PackageId(packageId),
                        CommodityId(commodityId),
                        createdAt,
                    )
                )
            )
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

    /**
     * Each setter patches exactly one column of the row with the given id; passing null clears
     * that column.
     */
    suspend fun setGross(
        packageId: UUID,
        gross: BigDecimal?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyGross(gross) }

    suspend fun setTare(
        packageId: UUID,
        tare: BigDecimal?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyTare(tare) }

    suspend fun setBillOfLadingId(
        packageId: UUID,
        billOfLadingId: UUID?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyBillOfLading(billOfLadingId) }

    suspend fun setNotes(
        packageId: UUID,
        notes: String?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyNotes(notes) }

    suspend fun setDeletedAt(
        packageId: UUID,
        deletedAt: Instant?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyDeletedAt(deletedAt) }

    suspend fun setCommodityId(
        packageId: UUID,
        commodityId: UUID?,
    ): OperationResult<Unit> = patchPackage(packageId) { applyCommodity(commodityId) }

    /**
     * The lambda runs on the update builder to choose which columns change, and the filter keeps
     * the update to the row whose id equals the wrapped PackageId.
     */
    private suspend fun patchPackage(
        packageId: UUID,
        applyFields: PostgrestUpdate.() -> Unit,
    ): OperationResult<Unit> {
        return try {
            client.from("package").update(applyFields) {
                filter { eq("id", PackageId(packageId)) }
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

    /**
     * Each helper maps one nullable argument to either set or setToNull on a single column, so a
     * null argument writes SQL NULL instead of leaving the column untouched.
     */
    private companion object {
        private fun PostgrestUpdate.applyCommodity(commodityId: UUID?) {
            val value = commodityId?.let { CommodityId(it) }
            if (value == null) {
                setToNull("commodity_id")
            } else {
                set("commodity_id", value)
            }
        }

        private fun PostgrestUpdate.applyGross(gross: BigDecimal?) {
            // The decimal is passed through normalize and then wrapped in SerializableDecimal
            // before it is sent; a null skips both steps.
            val value = gross?.let(::normalize)?.let(::SerializableDecimal)
            if (value == null) {
                setToNull("gross")
            } else {
                set("gross", value)
            }
        }

        private fun PostgrestUpdate.applyTare(tare: BigDecimal?) {
            // The same normalize-then-wrap path as gross, but it writes the "tare" column.
            val value = tare?.let(::normalize)?.let(::SerializableDecimal)
            if (value == null) {
                setToNull("tare")
            } else {
                set("tare", value)
            }
        }

        /**
         * The nullable string goes straight to set, with no separate setToNull branch.
         */
        private fun PostgrestUpdate.applyNotes(notes: String?) {
            set("notes", notes)
        }

        private fun PostgrestUpdate.applyBillOfLading(billOfLadingId: UUID?) {
            // The UUID is wrapped in BillOfLadingId, and the column it writes is "bol_id".
            val value = billOfLadingId?.let { BillOfLadingId(it) }
            if (value == null) {
                setToNull("bol_id")
            } else {
                set("bol_id", value)
            }
        }

        private fun PostgrestUpdate.applyDeletedAt(deletedAt: Instant?) {
            // A null Instant clears "deleted_at", and a non-null one stores that timestamp.
            if (deletedAt == null) {
                setToNull("deleted_at")
            } else {
                set("deleted_at", deletedAt)
            }
        }
    }
}
