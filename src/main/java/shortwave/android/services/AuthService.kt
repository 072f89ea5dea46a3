/*
 * Supplies a usable ID token for an account by reading it from AuthTokenStorage and refreshing it
 * through the secure-token endpoint when it is close to expiry. The flow runs fetchToken, then
 * refreshToken, then fetchTokenFromFirebase, then parseResponse. A refreshed token is written back
 * to storage so later calls reuse it. Every failure path, including missing storage, a network
 * error or an unparsable response, ends as null rather than an exception.
 */
package shortwave.android.services

import android.util.Log
import java.net.URLEncoder
import org.json.JSONObject
import shortwave.android.base.AuthToken
import shortwave.android.base.AuthTokenStorage

private const val EXPIRATION_BUFFER_MS = 60 * 1000L // Refresh tokens 60 seconds before expiry

class AuthService(
    private val tokenStorage: AuthTokenStorage?,
    private val networkService: NetworkService,
    private val firebaseApiKey: String,
    private val firebaseAuthEmulatorUrl: String?
) {
    /**
     * Worked example: with expiration 1,000,000 ms and the 60,000 ms buffer, the stored token is
     * returned up to now = 940,000, and from 940,001 onward it is refreshed.
     */
    suspend fun fetchToken(accountId: String): AuthToken? {
        // Fetch token from storage
        val token = tokenStorage?.getToken(accountId) ?: return null

        // If token is not expired, return it
        if (token.expiration - EXPIRATION_BUFFER_MS >= System.currentTimeMillis()) {
            return token
        }

        // Otherwise, refresh the token
        return refreshToken(accountId, token.refreshToken)
    }

    /**
     * Storage is written only when the refresh succeeds. The refresh token returned in the
     * response replaces the old one.
     */
    private suspend fun refreshToken(accountId: String, refreshToken: String): AuthToken? {
        // Fetch new token from Firebase
        val newToken = fetchTokenFromFirebase(refreshToken) ?: return null

        // Update storage with the new token
        tokenStorage?.storeToken(accountId, newToken)

        return newToken
    }

    private suspend fun fetchTokenFromFirebase(refreshToken: String): AuthToken? {
        // When an emulator URL is set, the normal host and path are appended after it instead of
        // being called directly. The API key goes in the query string either way.
        val url =
            if (firebaseAuthEmulatorUrl == null) {
                "https://securetoken.googleapis.com/v1/token?key=$firebaseApiKey"
            } else {
                "$firebaseAuthEmulatorUrl/securetoken.googleapis.com/v1/token?key=$firebaseApiKey"
            }
        val headers = mapOf("Content-Type" to "application/x-www-form-urlencoded")
        // The refresh token is URL-encoded because the body is sent as form-encoded data.
        val body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")

        when (val response = networkService.sendPostRequest(url, headers, body)) {
            is NetworkService.Response.Success -> {
                Log.i("AuthService", "Successfully fetched token from Firebase")
                return parseResponse(response.data)
            }

            is NetworkService.Response.Error -> {
                Log.i("AuthService", "Failed to fetch token from Firebase: ${response.code} ${response.message}")
                return null
            }
        }
    }

    private fun parseResponse(data: String): AuthToken? {
        // A malformed body or any missing field throws inside this block and is turned into null
        // by the catch.
        try {
            val json = JSONObject(data)
            val expiresIn = json.getLong("expires_in") // seconds
            val refreshToken = json.getString("refresh_token")
            val idToken = json.getString("id_token")

            // expires_in is in seconds and is converted to an absolute time in milliseconds. For
            // example, 3600 becomes now + 3,600,000.
            val expiration = System.currentTimeMillis() + expiresIn * 1000
            return AuthToken(idToken, refreshToken, expiration)
        } catch (e: Exception) {
            Log.i("AuthService", "Failed to parse token response")
            return null
        }
    }
}
