/*
 * Supplies the Supabase client and authentication repository for the auth module, building each
 * lazily inside its getter and caching it in a LazyMap keyed by type name. The repository getter
 * reads the client getter, so requesting the repository first also creates and caches the client
 * that both then share.
 */
package com.dortano.core.auth.provider

import com.dortano.core.auth.AuthenticationRepository
import com.dortano.core.auth.SupabaseAuthenticationRepository
import com.dortano.core.common.settings.AppSettings

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

internal class AuthComponent(appSettings: AppSettings) : AuthModule(appSettings), ScopedComponent {

    // Caches each provided instance under its type name.
    override val _scoped: LazyMap = LazyMap()

    override val supabaseClient: SupabaseClient
        get() =
            _scoped.get("io.github.jan.supabase.SupabaseClient") {
                buildSupabaseClient(settings.supabaseConfig)
            }

    override val authenticationRepository: AuthenticationRepository
        get() =
            _scoped.get("com.dortano.core.auth.AuthenticationRepository") {
                // The Auth plugin taken from the shared client is cached under its own key, so it
                // is fetched only on the first build.
                SupabaseAuthenticationRepository(
                    auth = _scoped.get("io.github.jan.supabase.auth.Auth") { supabaseClient.auth },
                    settings.supabaseConfig
                )
            }
}
