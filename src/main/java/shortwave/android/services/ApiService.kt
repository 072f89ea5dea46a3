/*
 * Sends thread changes (mark done, star, trash) for an account to the backend's mutate endpoint.
 * Each public action builds one thread-update object, and createMutateRequest wraps it in a batch
 * holding that single entry. doMutate then gets a bearer token through AuthService and POSTs the
 * JSON through NetworkService. Network responses are reduced to Result, which keeps only an error
 * message. When no token can be obtained, an error is returned and no request is sent.
 */
package shortwave.android.services

import android.util.Log
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import shortwave.android.base.AuthToken

class ApiService(
    private val networkService: NetworkService,
    private val authService: AuthService,
    private val baseApiUrl: String
) {
    /**
     * Outcome of one mutation: Success carries nothing, and Error carries the message from either
     * the token step or the network response.
     */
    sealed class Result {
        object Success : Result()
        data class Error(val message: String) : Result()

        /**
         * Lets callers test for failure with a null check. For example, Error("Unable to get
         * token") yields that string, and Success yields null.
         */
        fun errorMessageOrNull(): String? {
            return when (this) {
                is Success -> null
                is Error -> message
            }
        }
    }

    /**
     * Any status code or response data on NetworkService.Response is dropped here; only the Error
     * message survives into Result.
     */
    private fun toResult(response: NetworkService.Response): Result {
        return when (response) {
            is NetworkService.Response.Success -> Result.Success
            is NetworkService.Response.Error -> Result.Error(response.message)
        }
    }

    suspend fun markDone(accountId: String, threadId: String): Result {
        Log.i(TAG, "markDone: $accountId, $threadId")

        val update =
            JSONObject().apply {
                put("threadId", threadId)
                put("inboxStatus", "DISMISSED")
                // fieldNames lists inboxStatus together with pinned, bundleOverride, snooze and
                // sortTimestamp, but only inboxStatus is given a value in this update.
                put(
                    "fieldList",
                    JSONObject().apply {
                        put(
                            "fieldNames",
                            JSONArray(
                                listOf(
                                    "inboxStatus",
                                    "pinned",
                                    "bundleOverride",
                                    "snooze",
                                    "sortTimestamp"
                                )
                            )
                        )
                    }
                )
            }

        return doMutate(accountId, createMutateRequest(update))
    }

    suspend fun star(accountId: String, threadId: String): Result {
        Log.i(TAG, "star: $accountId, $threadId")

        val update =
            JSONObject().apply {
                put("threadId", threadId)
                // Unlike markDone, starring leaves inboxStatus alone, and fieldNames lists only
                // flagsToAdd.
                put("flagsToAdd", JSONArray(listOf("STARRED")))
                put(
                    "fieldList",
                    JSONObject().apply { put("fieldNames", JSONArray(listOf("flagsToAdd"))) }
                )
            }

        return doMutate(accountId, createMutateRequest(update))
    }

    suspend fun trash(accountId: String, threadId: String): Result {
        Log.i(TAG, "trash: $accountId, $threadId")

        val update =
            JSONObject().apply {
                put("threadId", threadId)
                put("inboxStatus", "DISMISSED")
                // Trashing both dismisses the thread and adds the TRASH flag, so fieldNames covers
                // flagsToAdd plus every field that markDone lists.
                put("flagsToAdd", JSONArray(listOf("TRASH")))
                put(
                    "fieldList",
                    JSONObject().apply {
                        put(
                            "fieldNames",
                            JSONArray(
                                listOf(
                                    "flagsToAdd",
                                    "inboxStatus",
                                    "pinned",
                                    "bundleOverride",
                                    "snooze",
                                    "sortTimestamp"
                                )
                            )
                        )
                    }
                )
            }

        return doMutate(accountId, createMutateRequest(update))
    }

    private suspend fun doMutate(accountId: String, body: JSONObject): Result {
        val token = getToken(accountId) ?: return Result.Error("Unable to get token")

        val headers =
            mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json; charset=UTF-8"
            )

        return toResult(
            networkService.sendPostRequest(
                "${baseApiUrl}api/mutate?id=$accountId",
                headers,
                body.toString()
            )
        )
    }

    /**
     * Produces {"updateThreadMetadata":{"updates":[threadUpdate]}}, always with exactly one update
     * in the array.
     */
    private fun createMutateRequest(threadUpdate: JSONObject): JSONObject {
        return JSONObject().apply {
            put("updateThreadMetadata", JSONObject().apply { put("updates", JSONArray(listOf(threadUpdate))) })
        }
    }

    /**
     * Returns null when storage has no token for the account or when a needed refresh fails. Any
     * refresh happens inside fetchToken before this returns.
     */
    private suspend fun getToken(accountId: String): String? {
        return authService.fetchToken(accountId)?.token
    }

    @Suppress("unused")
    private fun makeId(): String {
        val charset = "abcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20)
            .map { charset[Random.nextInt(charset.length)] }
            .joinToString("")
    }

    companion object {
        private const val TAG = "ApiService"
    }
}
