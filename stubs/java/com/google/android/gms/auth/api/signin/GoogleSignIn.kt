// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which needs Google Play
// services on the device. The sign-in screen is started with signInIntent; its answer, the result
// Intent, carries the account's server auth code and scopes, or a status code that becomes an
// ApiException. No answer means the user cancelled.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
    const val EXTRA_FORCE_CODE_FOR_REFRESH_TOKEN = "forceCodeForRefreshToken"
    const val EXTRA_SERVER_AUTH_CODE = "serverAuthCode"
    const val EXTRA_STATUS_CODE = "statusCode"
    const val EXTRA_GRANTED_SCOPES = "grantedScopes"
    const val EXTRA_REQUESTED_SCOPES = "requestedScopes"

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) return Tasks.forCanceled()
        val statusCode = data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS)
        if (statusCode != CommonStatusCodes.SUCCESS) return Tasks.forException(ApiException(Status(statusCode)))
        fun scopes(extra: String) = data.getStringArrayExtra(extra).orEmpty().map { Scope(it) }.toSet()
        return Tasks.forResult(
            GoogleSignInAccount(
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE),
                scopes(EXTRA_GRANTED_SCOPES),
                scopes(EXTRA_REQUESTED_SCOPES),
            )
        )
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    /**
     * Nothing is kept signed in here, so signing out completes at once.
     */
    fun signOut(): Task<Void?> = Tasks.forResult(null)

    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_FORCE_CODE_FOR_REFRESH_TOKEN, options.forceCodeForRefreshToken)
            .putExtra(GoogleSignIn.EXTRA_REQUESTED_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())
}
