/*
 * Callback contract for running a typed push action from its JSON payload.
 */
package shortwave.android.services

import org.json.JSONObject

interface PushActionRunner {
    fun runPushAction(payload: JSONObject, actionType: String)
}
