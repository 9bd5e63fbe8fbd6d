/*
 * Checks that AuthComponent hands out one client and one repository, and that the repository uses
 * that client's Auth plugin.
 */
package com.dortano.core.auth.provider

import com.dortano.core.auth.SupabaseAuthenticationRepository
import com.dortano.core.common.SupabaseConfig
import com.dortano.core.common.settings.AppSettings
import io.github.jan.supabase.auth.auth
import kotlin.test.Test
import kotlin.test.assertSame

class AuthComponentTest {
    @Test
    fun sharesOneClientAndOneRepositoryBuiltOnTheClientsAuth() {
        val component = AuthComponent(AppSettings(SupabaseConfig("http://127.0.0.1:54321", "test-key")))

        val client = component.supabaseClient
        val repository = component.authenticationRepository

        // Reading the property a second time must give the same instance, not a new one.
        assertSame(client, component.supabaseClient)
        assertSame(repository, component.authenticationRepository)
        // The cast throws if the repository is another implementation.
        assertSame(client.auth, (repository as SupabaseAuthenticationRepository).auth)
    }
}
