package com.dortano.core.auth.provider

import io.github.jan.supabase.auth.AuthConfig
import io.github.jan.supabase.auth.HttpCallbackConfig

/**
 * The client name given here is fixed and does not come from settings.
 */
internal object AuthInstaller {
    /** Applies the app's display name to the auth configuration. */
    @JvmStatic
    fun installAuth(config: AuthConfig) {
        config.httpCallbackConfig { setClientName() }
    }

    private fun HttpCallbackConfig.setClientName() {
        this.htmlTitle = "Scrap Golem"
    }
}
