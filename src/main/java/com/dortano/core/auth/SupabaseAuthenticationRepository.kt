package com.dortano.core.auth

import com.dortano.core.common.SupabaseConfig
import io.github.jan.supabase.auth.Auth

/**
 * Authentication backed by the Auth plugin of the shared Supabase client.
 */
class SupabaseAuthenticationRepository(
    val auth: Auth,
    val config: SupabaseConfig,
) : AuthenticationRepository
