package com.dortano.core.common

/**
 * Where the shared Supabase client connects, and the key it sends with every request.
 */
data class SupabaseConfig(
    val supabaseUrl: String,
    val supabaseKey: String,
)
