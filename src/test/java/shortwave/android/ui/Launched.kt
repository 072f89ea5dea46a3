/*
 * Starts MainActivity under Robolectric and plays the page's side of the WebView: it fetches the
 * injected support script, takes the nonce from it, then reports the page finished. Its getters
 * look up the activity, fragment, WebView and bridge anew on each read.
 */
package shortwave.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient

import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

import shortwave.android.R
import shortwave.android.launcher.ScriptRecordingShadowWebView
import shortwave.android.launcher.pageRequest

/**
 * Used both as the page URL and as the Referer of the support script request.
 */
const val FRONTEND = "http://localhost:18080/"

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** MainActivity as Android starts it, with the page's side of the WebView. */
class Launched(intent: Intent? = null) {
    // A null intent is a plain launch; setup runs the activity through create, start and resume.
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as WebViewFragment
    val webview get() = fragment.webview!!
    val client get() = webview.webViewClient
    val scripts get() = Shadow.extract<ScriptRecordingShadowWebView>(webview).evaluatedScripts
    val bridge get() = shadowOf(webview).getJavascriptInterface("ShortwaveAndroid") as WebViewFragment.Callbacks
    // Set by loadPage; reading it before then throws.
    lateinit var nonce: String

    fun injectedScript(referer: String? = FRONTEND) =
        client.shouldInterceptRequest(webview, pageRequest("${FRONTEND}webview_support.js", referer))
            ?.data?.bufferedReader()?.readText()

    /** The page loads: it takes the injected script, then finishes. Returns that script. */
    fun loadPage(): String {
        val script = injectedScript()!!
        // The quoted literal is parsed as a one-element JSON array so escapes inside it are
        // decoded, e.g. const nonce = "ab"; yields ab.
        nonce = JSONArray("[" + Regex("const nonce = (\"[^\"]+\");").find(script)!!.groupValues[1] + "]").getString(0)
        client.onPageFinished(webview, FRONTEND)
        // Idling runs whatever was posted to the main looper, so scripts evaluated after the page
        // finished are recorded before the caller reads them.
        idleMain()
        return script
    }

    fun lastScript() = scripts.last().trim()
}

/**
 * The WebView provider's reading of a file chooser's answer, which Robolectric lacks: the picked URI,
 * or null when nothing was picked.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * Only RESULT_OK with a data URI gives a result; anything else is null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
