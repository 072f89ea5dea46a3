// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the signed-in account.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInAccount(
    val serverAuthCode: String?,
    val grantedScopes: Set<Scope>,
    val requestedScopes: Set<Scope>,
)
