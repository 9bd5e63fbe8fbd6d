package com.dortano.core.auth.provider

import com.dortano.core.auth.AuthenticationRepository
import com.dortano.core.auth.SupabaseAuthenticationRepository
import com.dortano.core.common.settings.AppSettings

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.M

/**
 * Each property is created on first read and reused afterwards, so every caller shares one client.
 */
internal class AuthComponent(appSettings: AppSettings) : AuthModule(appSettings), c.a.a.a.c_2 {

    // Caches each provided instance under its type name.
    override val _scoped: c.a.a.a.a = c.a.a.a.a()

    override val supabaseClient: SupabaseClient
        get() =
            _scoped.a("io.github.jan.supabase.SupabaseClient") {
                buildSupabaseClient(settings.supabaseConfig)
            }

    override val authenticationRepository: AuthenticationRepository
        get() =
            _scoped.a("com.dortano.core.auth.AuthenticationRepository") {
                // The Auth plugin is looked up once from the shared client and cached under its
                // own key, apart from the repository.
                SupabaseAuthenticationRepository(
                    auth = _scoped.a("io.github.jan.supabase.auth.Auth") { M.a(supabaseClient) },
                    settings.supabaseConfig
                )
            }
}
