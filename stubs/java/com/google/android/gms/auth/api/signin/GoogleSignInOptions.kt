// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which needs Google Play
// services on the device: the options the sign-in screen is asked for.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    val serverClientId: String?,
    val forceCodeForRefreshToken: Boolean,
    val scopes: List<Scope>,
) {
    class Builder {
        private var serverClientId: String? = null
        private var forceRefresh = false
        private val scopes = mutableListOf<Scope>()

        /** The sign-in screen here answers no email or profile, so nothing is kept for them. */
        fun requestEmail() = this
        fun requestProfile() = this
        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean) = apply {
            this.serverClientId = serverClientId
            forceRefresh = forceCodeForRefreshToken
        }
        fun requestScopes(scope: Scope) = apply { scopes += scope }
        fun build() = GoogleSignInOptions(serverClientId, forceRefresh, scopes.toList())
    }
}
