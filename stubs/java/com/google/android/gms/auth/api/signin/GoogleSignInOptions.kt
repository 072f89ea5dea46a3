// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which needs Google Play
// services on the device: the options the sign-in screen is asked for.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    val requestsEmail: Boolean,
    val requestsProfile: Boolean,
    val serverClientId: String?,
    val forceCodeForRefreshToken: Boolean,
    val scopes: List<Scope>,
) {
    class Builder {
        private var email = false
        private var profile = false
        private var serverClientId: String? = null
        private var forceRefresh = false
        private val scopes = mutableListOf<Scope>()

        fun requestEmail() = apply { email = true }
        fun requestProfile() = apply { profile = true }
        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean) = apply {
            this.serverClientId = serverClientId
            forceRefresh = forceCodeForRefreshToken
        }
        fun requestScopes(scope: Scope) = apply { scopes += scope }
        fun build() = GoogleSignInOptions(email, profile, serverClientId, forceRefresh, scopes.toList())
    }
}
