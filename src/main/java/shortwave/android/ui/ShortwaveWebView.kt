/*
 * A WebView that accepts images inserted from the keyboard and holds back JavaScript until the
 * page reports it has loaded. When canInputImage is true, a committed GIF, JPEG or PNG is read
 * into memory, turned into a base64 data URL and handed to window.pasteImage. Every script,
 * including pasted images and push actions from runPushAction, goes through the overridden
 * evaluateJavascript. That method queues scripts until markWebAppLoaded sets webAppLoaded and
 * replays the queue oldest first. canInputImage is set from outside, by the fragment's JavaScript
 * bridge.
 */
package shortwave.android.ui

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import java.io.InputStream
import java.util.LinkedList
import java.util.Queue
import org.json.JSONObject
import shortwave.android.services.PushActionRunner

class ShortwaveWebView : WebView, PushActionRunner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Declares the image MIME types on the editor so keyboards can offer image insertion, and
     * wraps the connection so commits reach onCommitContent. When the superclass returns null,
     * null is returned and nothing is wrapped.
     */
    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
        return super.onCreateInputConnection(editorInfo)?.let { ic ->
            EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/gif", "image/jpeg", "image/png"))

            InputConnectionCompat.createWrapper(ic, editorInfo, object : InputConnectionCompat.OnCommitContentListener {
                override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
                    return try {
                        // Read access to the content URI is granted through this flag. Permission
                        // is requested before reading and released in finally, whether or not the
                        // read succeeded.
                        if ((flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            inputContentInfo.requestPermission()
                        }

                        handleImageInsert(inputContentInfo)
                    } catch (e: Exception) {
                        // Any failure while reading reports the content to the keyboard as not
                        // handled.
                        false
                    } finally {
                        inputContentInfo.releasePermission()
                    }
                }
            })
        }
    }

    /**
     * Set by the page's focus events through the bridge. While it is false, every image commit is
     * refused.
     */
    var canInputImage = false


    private fun handleImageInsert(inputContentInfo: InputContentInfoCompat): Boolean {
        if(!canInputImage)
            return false

        // Takes the first image type from the clip description, such as "image/png", which becomes
        // the data URL prefix. Content with no image type is refused.
        val imageMimeType = inputContentInfo.description.filterMimeTypes("image/*").firstOrNull()
                ?: return false

        val image: InputStream = context.contentResolver.openInputStream(inputContentInfo.contentUri)
                ?: return false

        // Reads the whole stream into memory and closes it. The base64 string that follows is
        // about 4/3 of the byte count.
        val bytes = image.use { it.readBytes() }
        val encodedImage = createDataUrl(imageMimeType, bytes)
        // post defers the script to the view's message queue. escapeJsString turns the data URL
        // into a quoted JavaScript string literal.
        post {
            evaluateJavascript("""
                window.pasteImage(${escapeJsString(encodedImage)});
            """, null)
        }
        return true
    }

    /**
     * Builds window.pushNotificationAction({...payload, action: "..."}) through
     * toPushActionJsPayload. Like any script here, it is queued if the page has not loaded.
     */
    override fun runPushAction(payload: JSONObject, actionType: String) {
        val js = "window.pushNotificationAction(${payload.toPushActionJsPayload(actionType)});"
        evaluateJavascript(js, null)
    }

    // Scripts evaluated before the web app has loaded are queued until markWebAppLoaded()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        if(!webAppLoaded) {
            Log.i("WEBVIEW", "Webview not loaded yet. Queuing javascript action.")
            // The closure calls super directly, so a replayed script does not pass through the
            // loaded check again.
            queuedJavaScriptActions.add({
                super.evaluateJavascript(script, resultCallback)
            })
            return
        }
        super.evaluateJavascript(script, resultCallback)
    }

    /**
     * Holds deferred scripts in arrival order. markWebAppLoaded replays them oldest first.
     */
    private val queuedJavaScriptActions: Queue<() -> Unit> = LinkedList<() -> Unit>()
    private var webAppLoaded = false
    /**
     * The flag is set before draining, so scripts evaluated during the drain run at once instead
     * of being queued. Only this method writes the private flag, and only to true, so once set no
     * later script is queued.
     */
    fun markWebAppLoaded() {
        webAppLoaded = true

        if(queuedJavaScriptActions.isNotEmpty()) {
            Log.i("WEBVIEW", "Webview loaded. Running ${queuedJavaScriptActions.size} queued javascript actions.")
        }

        while (queuedJavaScriptActions.isNotEmpty()) {
            queuedJavaScriptActions.remove().invoke()
        }
    }
}
