/*
 * Reads each picked URI fully into memory, enforcing 25 MiB per file and on the sum of accepted
 * files, and wraps each accepted file as an AttachmentPayload with its display name. Checked
 * failures add a user-facing message to errorMessages rather than stopping, except that passing
 * the total limit ends the loop.
 */
package shortwave.android.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import shortwave.util.MEGABYTE

internal data class AttachmentPayloads(
    val attachments: List<AttachmentPayload>,
    val errorMessages: List<String>,
) {
    companion object {
        /**
         * 25 MiB. This is both the per-file buffer size and the limit on
         * the total size of all attachments.
         */
        private const val MAX_ATTACHMENT_SIZE: Int = 25 * MEGABYTE

        fun convertFrom(
            uris: List<Uri>,
            context: Context,
        ): AttachmentPayloads {
            val attachments = mutableListOf<AttachmentPayload>()
            val errorMessages = mutableListOf<String>()
            var attachmentsSize = 0
            for (uri in uris) {
                val mimeType = context.contentResolver.getType(uri)
                val inputStream = context.contentResolver.openInputStream(uri)
                // A null stream or MIME type adds a generic error and moves on; the buffer is
                // sized to the per-file limit.
                val buffer = ByteArray(MAX_ATTACHMENT_SIZE)
                if (inputStream == null || mimeType == null) {
                    errorMessages.add("Failed to add attachment")
                } else {
                    // Reads until the buffer is full or the stream ends. An empty file returns -1
                    // and is reported as unreadable.
                    var bytesRead = inputStream.read(buffer)
                    val endOfStream = -1
                    while (bytesRead in 1 until buffer.size) {
                        val more = inputStream.read(buffer, bytesRead, buffer.size - bytesRead)
                        if (more == endOfStream) break
                        bytesRead += more
                    }
                    if (bytesRead == endOfStream) {
                        errorMessages.add("Failed to read attachment")
                    } else if (inputStream.read() != endOfStream) {
                        errorMessages.add("Attachment too large: More than 25MB")
                    } else {
                        attachmentsSize += bytesRead
                        // The running total counts only accepted files. Example: 15 MiB then 12
                        // MiB sums to 27 MiB, so the second is refused and later URIs are never
                        // read.
                        if (attachmentsSize > MAX_ATTACHMENT_SIZE) {
                            errorMessages.add("Attachments too large: More than 25MB")
                            // Closed here because break skips the close at the end of the loop
                            // body.
                            inputStream.close()
                            break
                        } else {
                            val filename = this.getFileName(uri, context)
                            // Only the first bytesRead bytes are copied out of the buffer and
                            // passed with the MIME type to createDataUrl.
                            attachments.add(
                                AttachmentPayload(
                                    createDataUrl(
                                        mimeType,
                                        buffer.take(bytesRead).toByteArray()
                                    ),
                                    filename
                                )
                            )
                        }
                    }
                }
                inputStream?.close()
            }
            return AttachmentPayloads(attachments, errorMessages)
        }

        /**
         * Content URIs take the DISPLAY_NAME column of the first row; other schemes fall back to
         * the last path segment. No cursor, no row, a missing column or any other exception gives
         * null.
         */
        private fun getFileName(
            uri: Uri,
            context: Context,
        ): String? {
            try {
                when (uri.scheme) {
                    ContentResolver.SCHEME_CONTENT -> {
                        val cursor =
                            context.contentResolver.query(
                                uri,
                                null,
                                null,
                                null,
                                null
                            )
                        cursor?.use {
                            return if (it.moveToFirst()) {
                                val nameIndex =
                                    it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                                it.getString(nameIndex)
                            } else {
                                null
                            }
                        }
                        return null
                    }
                }
                return uri.lastPathSegment?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                return null
            }
        }
    }
}
