package shortwave.android.ui

import android.content.Intent
import android.util.Base64
import org.json.JSONObject

/**
 * Spreads the payload into an object literal, then sets action. Because action comes last, it
 * overrides any action key in the payload. {"id":1} with "open" becomes {...{"id":1}, action:
 * "open"}.
 */
internal fun JSONObject.toPushActionJsPayload(actionType: String): String {
    val data = encodeJsonObject(this)
    val properties = listOf(
            "...${data}",
            "action: ${escapeJsString(actionType)}"
    )
    return "{${properties.joinToString(", ")}}"
}

internal fun Intent.intentLogInfo(): String {
    val data = listOf("accountId", "threadGroupId", "threadId", "clusterId").associateWith {
        // Extras that are not present are logged as null.
        if (this.hasExtra(it)) getStringExtra(it) else null
    }

    return "action=${action}, type=${type}, scheme=${scheme} $data"
}

fun createDataUrl(mimeType: String, bytes: ByteArray): String = buildString {
    append("data:")
    append(mimeType)
    append(";base64,")
    append(Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/**
 * Returns a double-quoted, escaped literal that can be embedded in JavaScript.
 */
internal fun escapeJsString(str: String): String = JSONObject.quote(str)

internal fun encodeJsonObject(value: JSONObject) = value.toString()
