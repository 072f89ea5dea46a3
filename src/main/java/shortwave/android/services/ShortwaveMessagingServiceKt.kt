@file:JvmName("ShortwaveMessagingServiceKt")

package shortwave.android.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocks the calling thread for the fetch. Returns null on any exception or on data that does not
 * decode.
 */
internal fun downloadBitmap(url: String): Bitmap? = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.doInput = true
        connection.connect()
        val inputStream = connection.inputStream
        inputStream.use { BitmapFactory.decodeStream(it) }
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    Log.i("SW", "Failed to fetch profile picture: $e")
    null
}
