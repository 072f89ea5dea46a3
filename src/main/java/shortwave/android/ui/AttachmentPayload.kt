/*
 * Holds one attachment as a data URL plus an optional filename; toJson turns it into a JSONObject
 * keyed dataUrl and filename.
 */
package shortwave.android.ui

import org.json.JSONObject

internal data class AttachmentPayload(
    val dataUrl: String,
    val filename: String?,
) {
    companion object {
        fun toJson(data: AttachmentPayload): JSONObject {
            return JSONObject(
                mapOf(
                    "dataUrl" to data.dataUrl,
                    "filename" to data.filename,
                )
            )
        }
    }
}
