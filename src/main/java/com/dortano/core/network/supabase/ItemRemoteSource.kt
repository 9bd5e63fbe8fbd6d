/*
 * Reads, inserts and updates rows of the Postgrest `item` table through the Supabase client, and
 * reports each outcome as an OperationResult instead of throwing. Reads fetch a page of rows
 * changed since a cursor and decode them into ItemDTO. Each public update method hands a private
 * PostgrestUpdate extension to updateWhereId, which limits the update to one row by id and runs it
 * inside runItemWrite. That helper maps failures the same way the fetch does. Decimal inputs are
 * first passed through toStorageScale and wrapped in SerializableDecimal, and a null value stays
 * null.
 */
package com.dortano.core.network.supabase

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.decimal.toBigDecimal
import com.dortano.core.common.SerializableDecimal
import com.dortano.core.common.toStorageScale
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.ItemId
import com.dortano.core.model.OperationResult
import com.dortano.core.model.StoreId
import com.dortano.core.model.TicketId
import com.dortano.core.model.weight.WeightUnit
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.ItemDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.PostgrestUpdate
import kotlinx.datetime.Instant
import java.io.IOException

/**
 * Network-layer source for the `item` table.
 */
class ItemRemoteSource(
    private val supabaseClient: SupabaseClient,
) {
    /**
     * Fetches items modified since [cursor], using the `modified_at` column for
     * the cursor and paged by [limit].
     */
    suspend fun fetchItemsModifiedSince(
        storeId: StoreId,
        cursor: Instant,
        cursorId: ItemId?,
        limit: Int,
    ): OperationResult<List<ItemDTO>> = try {
        val response = supabaseClient
            .from("item")
            .select {
                // The store, cursor time, optional tie-break id and page size are all handed to
                // QueryFilters along with the column to order and compare on, so the paging rules
                // live there.
                QueryFilters.applyFilters(this, storeId.value, cursor, cursorId?.value, limit, "modified_at")
            }
        OperationResult.Success(response.decodeList<ItemDTO>())
    } catch (re: RestException) {
        re.printStackTrace()
        OperationResult.Failure(ExceptionError(re))
    } catch (e: HttpRequestException) {
        e.printStackTrace()
        OperationResult.Error()
    } catch (ioe: IOException) {
        ioe.printStackTrace()
        OperationResult.Error()
    }

    /**
     * Inserts a new item.
     */
    suspend fun insertItem(
        storeId: StoreId,
        itemId: ItemId,
        ticketId: TicketId?,
        unit: WeightUnit,
        modifiedAt: Instant,
    ): OperationResult<Unit> = runItemWrite {
        // Only the fields in CreateItem are sent; commodity, price, weights and notes are left for
        // the later update calls.
        supabaseClient
            .from("item")
            .insert(
                CreateItem(
                    storeId,
                    itemId,
                    ticketId,
                    unit,
                    modifiedAt,
                ),
            )
    }

    /**
     * Updates the commodity, unit and price of an item.
     */
    suspend fun updateItem(
        itemId: ItemId,
        commodityId: CommodityId?,
        unit: WeightUnit?,
        price: BigDecimal?,
    ) = updateWhereId(itemId) {
        applyItemFields(commodityId, unit, price)
    }

    /**
     * Each of the single-column updates below changes only the column its apply helper sets; all
     * other columns of the row keep their values.
     */
    suspend fun updateGross(
        itemId: ItemId,
        gross: BigDecimal?,
    ) = updateWhereId(itemId) {
        applyGross(gross)
    }

    suspend fun updateTare(
        itemId: ItemId,
        tare: BigDecimal?,
    ) = updateWhereId(itemId) {
        applyTare(tare)
    }

    suspend fun updatePrice(
        itemId: ItemId,
        price: BigDecimal?,
    ) = updateWhereId(itemId) {
        applyPrice(price)
    }

    suspend fun updateContamination(
        itemId: ItemId,
        basisPoints: Int?,
    ) = updateWhereId(itemId) {
        applyContamination(basisPoints)
    }

    suspend fun updateDeduction(
        itemId: ItemId,
        deduction: BigDecimal?,
    ) = updateWhereId(itemId) {
        applyDeduction(deduction)
    }

    suspend fun updateTicketId(
        itemId: ItemId,
        ticketId: TicketId,
    ) = updateWhereId(itemId) {
        applyTicketId(ticketId)
    }

    suspend fun updateNotes(
        itemId: ItemId,
        notes: String?,
    ) = updateWhereId(itemId) {
        applyNotes(notes)
    }

    suspend fun updateDeletedAt(
        itemId: ItemId,
        deletedAt: Instant?,
    ) = updateWhereId(itemId) {
        applyDeletedAt(deletedAt)
    }

    /**
     * Every update method runs through here, so all of them get the same id filter and the same
     * error mapping.
     */
    private suspend fun updateWhereId(
        itemId: ItemId,
        applyFields: PostgrestUpdate.() -> Unit,
    ): OperationResult<Unit> = runItemWrite {
        supabaseClient
            .from("item")
            .update(applyFields) {
                filter {
                    // Matches the row on its primary `id` column, so at most one item row is
                    // updated per call.
                    eq("id", itemId)
                }
            }
    }

    /**
     * Because it is inline, the lambda's suspend Postgrest calls run in the calling suspend
     * function even though this helper is not suspend. Success is only returned if the block
     * finishes without throwing.
     */
    private inline fun runItemWrite(block: () -> Unit): OperationResult<Unit> = try {
        block()
        OperationResult.Success(Unit)
    } catch (re: RestException) {
        re.printStackTrace()
        OperationResult.Failure(ExceptionError(re))
    } catch (e: HttpRequestException) {
        e.printStackTrace()
        OperationResult.Error()
    } catch (ioe: IOException) {
        ioe.printStackTrace()
        OperationResult.Error()
    }

    /**
     * All three columns are always written, so passing null for unit or price sends null rather
     * than leaving the stored value unchanged.
     */
    private fun PostgrestUpdate.applyItemFields(
        commodityId: CommodityId?,
        unit: WeightUnit?,
        price: BigDecimal?,
    ) {
        // A null commodity clears the column explicitly with setToNull; otherwise the id is
        // written as given.
        if (commodityId == null) setToNull("commodity_id") else set("commodity_id", commodityId)
        set("unit", unit)
        set("price", price?.toStorageScale()?.let { SerializableDecimal(it) })
    }

    /**
     * Scaling happens before serialization, so the stored gross uses the same storage scale as
     * price, tare and deduction.
     */
    private fun PostgrestUpdate.applyGross(gross: BigDecimal?) {
        set("gross", gross?.toStorageScale()?.let { SerializableDecimal(it) })
    }

    private fun PostgrestUpdate.applyTare(tare: BigDecimal?) {
        set("tare", tare?.toStorageScale()?.let { SerializableDecimal(it) })
    }

    private fun PostgrestUpdate.applyPrice(price: BigDecimal?) {
        set("price", price?.toStorageScale()?.let { SerializableDecimal(it) })
    }

    // The whole-number input is stored divided by 100.
    private fun PostgrestUpdate.applyContamination(basisPoints: Int?) {
        set(
            "contamination",
            basisPoints?.toBigDecimal()
                ?.divide(BigDecimal.fromInt(100))
                ?.toStorageScale()
                ?.let { SerializableDecimal(it) },
        )
    }

    private fun PostgrestUpdate.applyDeduction(deduction: BigDecimal?) {
        set("deduction", deduction?.toStorageScale()?.let { SerializableDecimal(it) })
    }

    /**
     * Takes a non-null ticket id, so this path can reassign an item to a ticket but never detach
     * it.
     */
    private fun PostgrestUpdate.applyTicketId(ticketId: TicketId) {
        set("ticket_id", ticketId)
    }

    /**
     * Null notes are sent as null, which clears any existing text.
     */
    private fun PostgrestUpdate.applyNotes(notes: String?) {
        set("notes", notes)
    }

    private fun PostgrestUpdate.applyDeletedAt(deletedAt: Instant?) {
        // A null instant clears `deleted_at` with setToNull, which un-deletes the row; a non-null
        // instant marks it deleted at that time.
        if (deletedAt == null) setToNull("deleted_at") else set("deleted_at", deletedAt)
    }
}
