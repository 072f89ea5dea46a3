/*
 * Holds the fields of an email intent and turns them into a JSONObject keyed by field name. toJson
 * converts each attachment through AttachmentPayload.toJson and turns the lists into arrays before
 * building the object.
 */
package shortwave.android.ui

import org.json.JSONObject

internal data class EmailIntentPayload(
    val mailto: String? = null,
    val subject: String? = null,
    val to: Array<String>? = null,
    val cc: Array<String>? = null,
    val bcc: Array<String>? = null,
    val body: String? = null,
    val attachments: List<AttachmentPayload>? = null,
    val errorMessages: List<String>? = null
) {
    companion object {
        fun toJson(data: EmailIntentPayload): JSONObject {
            // Every key is put in the map even when its field is null, while the attachments and
            // errorMessages lists are converted only when non-null.
            val payload = mapOf(
                "mailto" to data.mailto,
                "subject" to data.subject,
                "to" to data.to,
                "cc" to data.cc,
                "bcc" to data.bcc,
                "body" to data.body,
                "attachments" to data.attachments?.map { attachment -> AttachmentPayload.toJson(attachment) }?.toTypedArray(),
                "errorMessages" to data.errorMessages?.toTypedArray()
            )
            return JSONObject(payload)
        }
    }
}
