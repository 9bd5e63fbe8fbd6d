package com.dortano.core.network.supabase

import com.dortano.core.auth.provider.AuthComponent
import com.dortano.core.common.SupabaseConfig
import com.dortano.core.common.settings.AppSettings
import com.dortano.core.model.OperationResult
import com.dortano.stubs.FakeSupabase
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.assertIs
import kotlinx.datetime.Instant

/**
 * Each test gets a fresh stand-in server and the client that the program builds for it.
 */
abstract class FakeSupabaseTest {
    protected val server = FakeSupabase()
    /**
     * This depends on server being set first, so the declaration order matters.
     */
    protected val client = clientFor(server.url)
    protected val account: UUID = UUID.randomUUID()

    /**
     * Fails the test unless the result is Success, and otherwise returns its data.
     */
    protected fun <T> OperationResult<T>.data() = assertIs<OperationResult.Success<T>>(this).data

    @AfterTest
    fun stopServer() = server.close()

    protected companion object {
        /** The shared client, built as the program builds it, for the server at [url]. */
        fun clientFor(url: String) = AuthComponent(AppSettings(SupabaseConfig(url, "test-key"))).supabaseClient

        /** A cursor before every row. */
        val START = Instant.fromEpochSeconds(0)
        // The id half of the starting cursor, used together with START.
        val FIRST_ID = UUID(0, 0)
    }
}
