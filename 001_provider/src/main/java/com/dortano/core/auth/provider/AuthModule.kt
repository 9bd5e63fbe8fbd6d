package com.dortano.core.auth.provider

import com.dortano.core.auth.AuthenticationRepository
import com.dortano.core.common.SupabaseConfig
import com.dortano.core.common.settings.AppSettings
import com.dortano.core.common.util.SerializersModuleProvider

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.auth.d
import io.github.jan.supabase.auth.e
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.i

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Subclasses decide how the client and repository are kept; the companion only knows how to build
 * a fresh client from config.
 */
internal abstract class AuthModule(val settings: AppSettings) {
    abstract val supabaseClient: SupabaseClient
    abstract val authenticationRepository: AuthenticationRepository

    companion object {
        @JvmStatic
        fun buildSupabaseClient(config: SupabaseConfig): SupabaseClient {
            val builder = io.github.jan.supabase.b(config.supabaseUrl, config.supabaseKey)
            // Unknown JSON keys are ignored, so extra fields in server responses do not fail
            // decoding.
            builder.a(io.github.jan.supabase.f.a(Json { configureJson() }))
            builder.a(Auth.a) {
                configureAuth()
            }
            builder.a(io.github.jan.supabase.postgrest.a.a)
            builder.a(Realtime.a)
            builder.a(io.github.jan.supabase.functions.a.a)
            builder.a(i.a)
            // Every plugin must be added before this call; the built client takes no further
            // plugins.
            return builder.a()
        }

        private fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
            serializersModule = SerializersModuleProvider.provide()
        }

        private fun d.configureAuth() {
            (this as e).a(FlowType.IMPLICIT)
            // Runs after the flow type is set, so the installer adds to that configuration.
            AuthInstaller.installAuth(this)
        }
    }
}
