/*
 * Keeps one AuthToken per account id in a private SharedPreferences file, each stored as a JSON
 * string with token, refreshToken and expiration. storeToken overwrites, clearToken removes and
 * getToken parses the string back.
 */
package shortwave.android.base

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Auth tokens per account in the app's private storage, shared by the bridge that stores them and
 * the push-action receiver that reads them.
 */
class AuthTokenStorage private constructor(private val preferences: SharedPreferences) {
    fun getToken(accountId: String): AuthToken? {
        // Null when nothing is stored for the account; a stored value that isn't JSON with all
        // three keys makes JSONObject throw JSONException.
        val stored = preferences.getString(accountId, null) ?: return null
        val json = JSONObject(stored)
        return AuthToken(json.getString("token"), json.getString("refreshToken"), json.getLong("expiration"))
    }

    fun storeToken(accountId: String, token: AuthToken) {
        val json = JSONObject(
            mapOf("token" to token.token, "refreshToken" to token.refreshToken, "expiration" to token.expiration)
        )
        // apply writes to disk later, but getToken sees the new value at once.
        preferences.edit().putString(accountId, json.toString()).apply()
    }

    fun clearToken(accountId: String) {
        preferences.edit().remove(accountId).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "auth_tokens"

        fun create(context: Context): AuthTokenStorage? =
            AuthTokenStorage(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))
    }
}
