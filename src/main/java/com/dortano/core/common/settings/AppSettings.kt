/*
 * Settings handed to AuthComponent, which builds the shared Supabase client from them.
 */
package com.dortano.core.common.settings

import com.dortano.core.common.SupabaseConfig

data class AppSettings(
    val supabaseConfig: SupabaseConfig,
)
