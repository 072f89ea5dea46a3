/*
 * Sends a string body as a UTF-8 HTTP POST on the IO dispatcher and returns a Response value
 * rather than throwing. The connection is configured, the body is written, then the status is
 * checked, and only a 200 reply has its body read. Other statuses and caught exceptions become
 * Response.Error, and the finally block disconnects whenever a connection was opened.
 */
package shortwave.android.services

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkService {

    /**
     * Switching to Dispatchers.IO keeps the blocking socket work off the caller's thread, so this
     * must be called from a coroutine.
     */
    suspend fun sendPostRequest(url: String, headers: Map<String, String> = emptyMap(), bodyContent: String): Response = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(url)

            connection = (url.openConnection() as HttpURLConnection).apply {
                // Both values are in milliseconds: 10 s to connect and 15 s for each read.
                connectTimeout = 10000
                readTimeout = 15000
                requestMethod = "POST"
                headers.forEach{ (key, value) ->
                    setRequestProperty(key, value)
                }
                // doOutput must be set before outputStream is requested, or writing the body
                // fails.
                doOutput = true
            }

            // Write data to request body
            connection.outputStream.use { os ->
                OutputStreamWriter(os, "UTF-8").use { writer ->
                    writer.write(bodyContent)
                }
            }

            // Check status code
            val statusCode = connection.responseCode
            // Only exactly 200 counts as success, so a 201 or 204 reply is returned as an Error
            // carrying that code.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return@withContext Response.Error(
                    statusCode,
                    connection.responseMessage ?: "Unknown error"
                )
            }
            // Read response
            val responseText = connection.inputStream.bufferedReader().use { reader ->
                reader.readText()
            }
            // Success case
            return@withContext Response.Success(responseText)

        } catch (exception: Exception) {
            // Handle all other errors
            return@withContext Response.Error(
                -1,
                exception.localizedMessage ?: "Unknown error"
            )

        } finally {
            // Release resources, connection is null if creation failed
            connection?.disconnect()
        }
    }

    // Use sealed class for result state
    sealed class Response {
        data class Success(val data: String) : Response()
        /**
         * code is the HTTP status, or -1 when an exception such as a malformed URL, a timeout or
         * an I/O failure stopped the request.
         */
        data class Error(val code: Int, val message: String) : Response()
    }

}
