// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): its status codes.
package com.google.android.gms.auth.api.signin

object GoogleSignInStatusCodes {
    const val SIGN_IN_FAILED = 12500
    const val SIGN_IN_CANCELLED = 12501
}
