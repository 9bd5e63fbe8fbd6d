/*
 * Reads and writes user records and their role links in Supabase. A method fetches users page by
 * page, another creates users through a server-side function, and a third updates a user's profile
 * and roles. Each method returns an OperationResult instead of throwing: catchingKtor wraps
 * fetching and updating, while createUser catches IOException and RestException itself. updateUser
 * sends up to three separate requests in a fixed order: the profile update, then the role
 * soft-delete, then the role insert.
 */
package com.dortano.core.network.supabase

import co.touchlab.kermit.Logger
import com.dortano.core.common.util.Uuids
import com.dortano.core.model.AppException
import com.dortano.core.model.OperationResult
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.network.filter.QueryFilters
import com.dortano.core.network.model.CreateUserRequest
import com.dortano.core.network.model.CreateUserResponse
import com.dortano.core.network.model.UserDTO
import com.dortano.core.network.model.UserRoleDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.io.IOException
import java.util.UUID

private const val USER_RESOURCE = "user"
private const val USER_ROLE_RESOURCE = "user_role"


class UserRemoteDataSource(
    private val supabaseClient: SupabaseClient
) {
    private val logger = Logger.withTag("UserRemoteDataSource")

    /**
     * Filtering by account, the since time, the lastId and the page size are all handed to
     * QueryFilters.applyFilters, with modified_at as the time column.
     */
    suspend fun fetchUsersModifiedSince(
        accountId: UUID,
        modifiedSince: Instant?,
        lastId: UUID?,
        pageSize: Int
    ): OperationResult<List<UserDTO>> {
        return catchingKtor {
            // The user_role rows are embedded through the user_role_user_id_fkey relationship, and
            // their deleted_at is included so callers can tell active links from removed ones.
            supabaseClient
                .from(USER_RESOURCE)
                .select(
                    columns = Columns.raw(
                        """
                        id,
                        account_id,
                        email,
                        name,
                        weighmaster_license,
                        disabled,
                        modified_at,
                        user_role!user_role_user_id_fkey (user_id, role_id, deleted_at)
                        """.trimIndent()
                    )

                ) {
                    QueryFilters.applyFilters(
                        builder = this,
                        ownerId = accountId,
                        since = modifiedSince,
                        lastId = lastId,
                        limit = pageSize,
                        column = "modified_at"
                    )
                }
                .decodeList<UserDTO>().let { OperationResult.Success(it) }
        }
    }

    /**
     * A non-success status gives a Failure carrying the response body text. A success whose userId
     * cannot be parsed also gives a Failure. IOException maps to NetworkFailure, and RestException
     * is logged and then wrapped.
     */
    suspend fun createUser(user: String, name: String, license: String): OperationResult<UserId> {
        return try {
            val response = supabaseClient.functions.invoke(
                function = "create-user",
                body = CreateUserRequest(user, name, license)
            )

            if (!response.status.isSuccess()) {
                val error = response.bodyAsText()

                return OperationResult.Failure(AppException("Create user failed: $error"))
            }

            // This local shadows the user parameter, so from here on user refers to the decoded
            // response.
            val user = response.body<CreateUserResponse>()
            // Uuids.parse yields null for an unparseable id, and that null becomes an early
            // Failure.
            val userId = Uuids.parse(user.userId) ?: return OperationResult.Failure(AppException("Invalid user ID"))

            OperationResult.Success(UserId(userId))
        } catch (e: IOException) {
            OperationResult.NetworkFailure()
        } catch (e: RestException) {
            logger.e(e) { "Error creating user: ${e.message}" }

            OperationResult.Failure(AppException(e.error))
        }
    }

    /**
     * The profile columns are always overwritten. Role changes are sent only when their sets are
     * non-empty.
     */
    suspend fun updateUser(
        userId: UserId,
        name: String,
        email: String,
        license: String,
        rolesToAdd: Set<UserRole>,
        rolesToRemove: Set<UserRole>
    ) = catchingKtor {
        supabaseClient
            .from(USER_RESOURCE)
            .update({
                set("name", name)
                set("email", email)
                set("weighmaster_license", license)
            }) {
                filter { eq("id", userId) }
            }

        // Skipping an empty set avoids sending an isIn filter with no values.
        if (rolesToRemove.isNotEmpty()) {
            val now = Clock.System.now()

            // Removed roles are soft-deleted by stamping deleted_at on the still active rows
            supabaseClient.from(USER_ROLE_RESOURCE).update({
                set("deleted_at", now)
            }) {
                filter {
                    and {
                        eq("user_id", userId)
                        // Only rows with a null deleted_at are stamped, so a link removed earlier
                        // keeps its original deletion time.
                        filter("deleted_at", FilterOperator.IS, null)
                        isIn("role_id", rolesToRemove.map { it.id } )
                    }
                }
            }
        }

        if (rolesToAdd.isNotEmpty()) {
            // Each role to add becomes a new link row, with null for the last two fields.
            val data = rolesToAdd.map { userRole ->
                UserRoleDTO(userId, userRole.id, null, null)
            }
            supabaseClient.from(USER_ROLE_RESOURCE).insert(data)
        }

        // The result is only reached if no earlier request threw.
        OperationResult.Success(Unit)
    }
}
