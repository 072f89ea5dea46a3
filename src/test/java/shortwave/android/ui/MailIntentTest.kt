package shortwave.android.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayInputStream

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Files that other apps share: text/plain, except "untyped". */
class SharedFilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * A null type for "untyped" is expected to make that attachment fail to add.
     */
    override fun getType(uri: Uri) = "text/plain".takeIf { uri.lastPathSegment != "untyped" }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment + ".txt")) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MailIntentTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun registerSharedFiles() {
        // Registered under the authority that file() URIs use.
        Robolectric.setupContentProvider(SharedFilesProvider::class.java, "files")
    }

    /** A stream that, like a pipe, hands out at most [chunk] bytes a read. */
    private class Trickle(content: ByteArray, val chunk: Int) : ByteArrayInputStream(content) {
        /**
         * Caps each read at chunk bytes so the reader must loop; with chunk 2, "hello" comes as 2,
         * 2 and 1 bytes.
         */
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, chunk))
    }

    /**
     * By default the content is size zero bytes, and Int.MAX_VALUE means no cap per read.
     */
    private fun file(name: String, size: Int, content: ByteArray = ByteArray(size), chunk: Int = Int.MAX_VALUE): Uri =
        Uri.parse("content://files/$name").also { shadowOf(resolver).registerInputStream(it, Trickle(content, chunk)) }

    private fun launchPayload(intent: Intent): JSONObject {
        val script = Launched(intent).loadPage()
        // The dot does not match line breaks, so the payload is expected on one line, taken up to
        // the last semicolon on it.
        return JSONObject(Regex("window.INJECTED_EMAIL_PAYLOAD = (.*);").find(script)!!.groupValues[1])
    }

    @Test
    fun mailtoAtLaunchAndWhileRunning() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ann@example.com")).putExtra(Intent.EXTRA_SUBJECT, "Hi")
        val payload = launchPayload(intent)
        assertEquals("mailto:ann@example.com", payload.getString("mailto"))
        assertEquals("Hi", payload.getString("subject"))
        assertEquals(0, payload.getJSONArray("attachments").length())

        val app = Launched()
        app.loadPage()
        // A new intent while the page is loaded goes straight to window.openEmailIntent.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@example.com")))
        val opened = Regex("window.openEmailIntent\\((.*)\\);").find(app.lastScript())!!.groupValues[1]
        assertEquals("mailto:bob@example.com", JSONObject(opened).getString("mailto"))
    }

    @Test
    fun sendCarriesAddressesBodyAndAttachment() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("to@example.com"))
            .putExtra(Intent.EXTRA_CC, arrayOf("cc@example.com"))
            .putExtra(Intent.EXTRA_BCC, arrayOf("bcc@example.com"))
            .putExtra(Intent.EXTRA_TEXT, "Body")
            .putExtra(Intent.EXTRA_STREAM, file("note", 5, "hello".toByteArray(), chunk = 2))
        val payload = launchPayload(intent)
        assertEquals(JSONArray(listOf("to@example.com")).toString(), payload.getJSONArray("to").toString())
        assertEquals("cc@example.com", payload.getJSONArray("cc").getString(0))
        assertEquals("bcc@example.com", payload.getJSONArray("bcc").getString(0))
        assertEquals("Body", payload.getString("body"))
        val attachment = payload.getJSONArray("attachments").getJSONObject(0)
        // The data URL takes the provider's type and the base64 of all five bytes, read over three
        // partial reads.
        assertEquals("data:text/plain;base64,aGVsbG8=", attachment.getString("dataUrl"))
        assertEquals("note.txt", attachment.getString("filename"))
    }

    @Test
    fun sendMultipleReportsUnreadableAndOversizedAttachments() {
        val mib = 1024 * 1024
        // Expected outcome per file: untyped fails to add, empty fails to read, huge is one byte
        // over the 25 MiB limit, big fits at 20 MiB, more would bring the total to 30 MiB, and
        // after that no further file, not even the 1-byte never, is attached.
        val uris = arrayListOf(file("untyped", 1), file("empty", 0), file("huge", 25 * mib + 1), file("big", 20 * mib), file("more", 10 * mib), file("never", 1))
        val payload = launchPayload(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris))
        val errors = payload.getJSONArray("errorMessages")
        assertEquals(
            listOf("Failed to add attachment", "Failed to read attachment", "Attachment too large: More than 25MB", "Attachments too large: More than 25MB"),
            (0 until errors.length()).map { errors.getString(it) },
        )
        val attachments = payload.getJSONArray("attachments")
        assertEquals(1, attachments.length())
        assertEquals("big.txt", attachments.getJSONObject(0).getString("filename"))
    }
}
