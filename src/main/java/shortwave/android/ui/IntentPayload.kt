/*
 * A closed set of intent payloads, each wrapping JSON data or a URL string, with push actions also
 * carrying their Push.Action.
 */
package shortwave.android.ui

import org.json.JSONObject

import shortwave.android.base.Push

sealed class IntentPayload {
    data class PushNotificationAction(val data: JSONObject, val actionType: Push.Action) : IntentPayload()
    data class Email(val data: JSONObject) : IntentPayload()
    data class ShortwaveUrl(val url: String) : IntentPayload()
    data class OpenPushNotification(val data: JSONObject) : IntentPayload()
}
