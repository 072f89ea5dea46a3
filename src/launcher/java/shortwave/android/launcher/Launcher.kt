package shortwave.android.launcher

import android.content.Intent
import android.net.Uri
import android.os.Looper

import androidx.lifecycle.ProcessLifecycleOwnerInitializer

import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

import shortwave.android.R
import shortwave.android.ui.MainActivity
import shortwave.android.ui.WebViewFragment

/**
 * Starts the app as Android would, here under Robolectric (the host): ShortwaveApp, the
 * lifecycle-process provider and MainActivity with an Intent made from the arguments (none: a plain
 * launch; else an action, a data URI and key=value string extras). The WebView then loads the page:
 * it asks for the injected script with the frontend as Referer and finishes loading. Prints the URL
 * the WebView loaded and each script it evaluated.
 */
object Launcher {
    private const val ARGUMENTS = "shortwave.launcher.arguments"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(ARGUMENTS, args.joinToString("\n"))
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(shadows = [ScriptRecordingShadowWebView::class])
    class Session {
        @Test
        fun launch() {
            val args = System.getProperty(ARGUMENTS).orEmpty().lines().filter { it.isNotEmpty() }
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "shortwave.android.lifecycle-process")
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            args.getOrNull(0)?.let { intent.action = it }
            args.getOrNull(1)?.let { intent.data = Uri.parse(it) }
            for (extra in args.drop(2)) {
                val (key, value) = extra.split("=", limit = 2)
                intent.putExtra(key, value)
            }

            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) as WebViewFragment
            val webview = fragment.webview!!
            val url = shadowOf(webview).lastLoadedUrl
            println("WebView loaded: $url")

            val client = webview.webViewClient
            val script = client.shouldInterceptRequest(webview, pageRequest("${url}webview_support.js", url))
            println("Injected script /webview_support.js:\n${script?.data?.bufferedReader()?.readText()}")
            client.onPageFinished(webview, url)
            shadowOf(Looper.getMainLooper()).idle()
            for (evaluated in Shadow.extract<ScriptRecordingShadowWebView>(webview).evaluatedScripts) {
                println("Evaluated script:\n${evaluated.trimIndent().trim()}")
            }
        }
    }
}
