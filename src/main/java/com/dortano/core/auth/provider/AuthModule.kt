/*
 * Builds the app's Supabase client and declares the values a component must provide.
 * buildSupabaseClient starts a builder from the configured URL and key and sets a kotlinx JSON
 * serializer. It installs Auth with the implicit flow and AuthInstaller's callback page title,
 * adds the Postgrest, Realtime, Functions and Storage plugins, then builds the client.
 */
@file:Suppress("INVISIBLE_REFERENCE") // the client builder's constructor and build() are @PublishedApi internal

package com.dortano.core.auth.provider

import com.dortano.core.auth.AuthenticationRepository
import com.dortano.core.common.SupabaseConfig
import com.dortano.core.common.settings.AppSettings
import com.dortano.core.common.util.SerializersModuleProvider

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.SupabaseClientBuilder
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.auth.AuthConfig
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * AuthComponent reads settings.supabaseConfig from here when it builds the client and repository.
 */
internal abstract class AuthModule(val settings: AppSettings) {
    abstract val supabaseClient: SupabaseClient
    abstract val authenticationRepository: AuthenticationRepository

    companion object {
        @JvmStatic
        fun buildSupabaseClient(config: SupabaseConfig): SupabaseClient {
            val builder = SupabaseClientBuilder(config.supabaseUrl, config.supabaseKey)
            builder.defaultSerializer = KotlinXSerializer(Json { configureJson() })
            builder.install(Auth) {
                configureAuth()
            }
            builder.install(Postgrest)
            builder.install(Realtime)
            builder.install(Functions)
            builder.install(Storage)
            return builder.build()
        }

        private fun JsonBuilder.configureJson() {
            // Response fields that the app's models lack are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            serializersModule = SerializersModuleProvider.provide()
        }

        private fun AuthConfig.configureAuth() {
            // The implicit flow is set first, then AuthInstaller sets the HTML title of the HTTP
            // callback page.
            flowType = FlowType.IMPLICIT
            AuthInstaller.installAuth(this)
        }
    }
}
