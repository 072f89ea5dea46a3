package shortwave.android.base

/**
 * An account's id token with the refresh token that renews it; expiration is in epoch milliseconds.
 */
data class AuthToken(val token: String, val refreshToken: String, val expiration: Long)
