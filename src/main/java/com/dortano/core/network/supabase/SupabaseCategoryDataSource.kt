package com.dortano.core.network.supabase

import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.OperationResult
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.CategoryDTO

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

import java.io.IOException
import java.util.UUID

import kotlinx.datetime.Instant

/**
 * Reads and writes the "category" table; every method turns a server rejection into Failure and a
 * transport or I/O problem into Error, so no exception of these three kinds reaches the caller.
 */
class SupabaseCategoryDataSource(
    private val client: SupabaseClient
) {

    // Récupère les catégories créées/modifiées depuis updatedAtSince pour un utilisateur donné
    suspend fun getCategoriesModifiedSince(
        userId: UUID,
        updatedAtSince: Instant,
        lastSeenId: UUID,
        limit: Int
    ): OperationResult<List<CategoryDTO>> {
        return try {

            val categories = client.from("category")
                .select(
                    Columns.ALL
                ) {
                    // This table's change timestamp is "modified_at", so the column name is passed
                    // explicitly; lastSeenId and limit go to the shared filter unchanged.
                    QueryFilters.applyFilters(
                        builder = this,
                        ownerId = userId,
                        since = updatedAtSince,
                        lastId = lastSeenId,
                        limit = limit,
                        column = "modified_at"
                    )
                }
                .decodeList<CategoryDTO>()
            OperationResult.Success(categories)
        } catch (e: RestException) {
            e.printStackTrace()
            // RestException means the server answered with an error, so the exception is kept in
            // Failure for the caller to inspect, unlike the network cases below.
            OperationResult.Failure(ExceptionError(e))
        }
        catch (e: HttpRequestException) {
            // Exception réseau (HTTP, timeouts, etc.)
            e.printStackTrace()
            // Network failures carry no cause in the result, so callers can only tell that the
            // request did not complete.
            OperationResult.Error()
        } catch (e: IOException) {
            // Erreur d'I/O (lecture/écriture, Base64, etc.)
            e.printStackTrace()
            OperationResult.Error() // Gestion graceful
        }
    }


    /**
     * Upsert d'une seule catégorie.
     *
     * UPSERT = insert or update :
     * - si la catégorie n'existe pas : INSERT
     * - si une catégorie avec la même clé (id ou unique key) existe : UPDATE
     *
     * [CategorySave] est une DTO d'entrée qui ne contient que les champs
     * nécessaires pour WRITE dans la table category.
     */

    suspend fun upsertCategory(
        saveCategory: CategorySave
    ): OperationResult<Unit> {
        return try {
            // The whole CategorySave is sent, so the row is replaced or created with exactly these
            // fields.
            client.from("category").upsert(
                value = saveCategory
            )
            OperationResult.Success(Unit)
        } catch (e: RestException) {
            // Exception API Supabase (contraintes, RLS, etc.)
            e.printStackTrace()
            OperationResult.Failure(ExceptionError(e))
        } catch (e: HttpRequestException) {
            // Exception réseau (HTTP, timeouts, etc.)
            e.printStackTrace()
            OperationResult.Error()
        } catch (e: IOException) {
            // Erreur d'I/O (lecture/écriture, Base64, etc.)
            e.printStackTrace()
            OperationResult.Error() // Gestion graceful
        }
    }

    suspend fun setDeletedAt(categoryId: UUID, deletedAt: Instant?): OperationResult<Unit> {
       return try {
            // A null deletedAt writes SQL NULL to the column, and a non-null one stores that
            // instant, so the same call can set or clear the deletion time.
            client.from("category").update({
                set("deleted_at", deletedAt)
            }) {
                filter {
                    eq("id", CategoryId(categoryId))
                }
            }
           OperationResult.Success(Unit)
        } catch (e: RestException) {
            // Exception API Supabase (contraintes, RLS, etc.)
            e.printStackTrace()
            OperationResult.Failure(ExceptionError(e))
        } catch (e: HttpRequestException) {
            // Exception réseau (HTTP, timeouts, etc.)
            e.printStackTrace()
            OperationResult.Error()
        } catch (e: IOException) {
            // Erreur d'I/O (lecture/écriture, Base64, etc.)
            e.printStackTrace()
            OperationResult.Error() // Gestion graceful
        }
    }
}
