package com.dortano.core.auth.provider

import io.github.jan.supabase.auth.T
import io.github.jan.supabase.auth.d

/**
 * The client name given here is fixed and does not come from settings.
 */
internal object AuthInstaller {
    /** Applies the app's display name to the auth configuration. */
    @JvmStatic
    fun installAuth(config: d) {
        config.a { setClientName() }
    }

    private fun T.setClientName() {
        this.a("Scrap Golem")
    }
}
