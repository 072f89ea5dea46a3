package shortwave.android.launcher

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The WebView's part under Robolectric, which renders nothing and runs no script: this shadow keeps
 * every script the app evaluates, in order.
 */
@Implements(WebView::class)
class ScriptRecordingShadowWebView : ShadowWebView() {
    val evaluatedScripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluatedScripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * A GET request as the page makes it, with a Referer when given.
 */
fun pageRequest(url: String, referer: String? = null): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = referer?.let { mapOf("Referer" to it) } ?: emptyMap()
}
