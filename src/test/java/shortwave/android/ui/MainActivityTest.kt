/*
 * Robolectric tests that launch the main activity through the Launched helper and check how its
 * WebView front end is wired up. They cover the loaded URL, the JavaScript bridge, the portrait
 * lock and the notification permission request, and the script injected for the front end. They
 * also cover how launch and new intents become JavaScript calls, and how navigation, the file
 * chooser and the back button behave. Each test builds its own launched instance. Several tests
 * call the web client callbacks directly and then read back the scripts the activity evaluated.
 */
package shortwave.android.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView

import androidx.core.os.bundleOf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import shortwave.android.launcher.pageRequest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsFrontendWithBridge() {
        val app = Launched()
        val webview = shadowOf(app.webview)
        assertEquals(FRONTEND, webview.lastLoadedUrl)
        assertNotNull(webview.getJavascriptInterface("ShortwaveAndroid"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
        // single() fails if any other permission was requested as well, so notification permission
        // must be the only one asked for at launch.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun recreationReusesSavedFragment() {
        val app = Launched()
        // The marker goes onto the live fragment's arguments before recreation. Finding it
        // afterwards, with exactly one fragment in the manager, shows the saved fragment is reused
        // and no second one is added.
        app.fragment.arguments = bundleOf("marker" to "saved")
        app.controller.recreate()
        assertEquals("saved", app.fragment.requireArguments().getString("marker"))
        assertEquals(1, app.activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun injectedScriptOnlyForFrontendRefererWithLaunchPayloadOnce() {
        val app = Launched(Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/t/1")))
        val script = app.injectedScript()!!
        // The nonce must be a non-empty quoted string.
        assertTrue(script.contains(Regex("const nonce = \"[^\"]+\";")))
        assertTrue(script.contains("""config: {"clientName":"android","protocolVersion":1}"""))
        // The launch URL appears with its slashes escaped as in JSON. The next request gets
        // undefined, so the launch link is handed to the page only once.
        assertTrue(script.contains("""window.INJECTED_URL = "https:\/\/localhost\/t\/1";"""))
        assertTrue(app.injectedScript()!!.contains("window.INJECTED_URL = undefined;"))
        // A referer other than the front end, or no referer at all, gets no script (null).
        assertNull(app.injectedScript(referer = "https://evil.example/"))
        assertNull(app.injectedScript(referer = null))
    }

    @Test
    fun notificationTapAndPushActionReachPage() {
        // This action has a suffix after the base action name and is still expected to count as a
        // notification tap.
        val tap = Intent("shortwave.android.base.Push.OPEN_NOTIFICATION_INTENT_ACTION-42").putExtra("threadId", "t1")
        val app = Launched(tap)
        assertTrue(app.loadPage().contains("""window.INJECTED_PUSH_PAYLOAD = {"threadId":"t1"};"""))
        // At launch the payload becomes a page global. For a running activity, the same intent
        // becomes a call to openPushNotification.
        app.controller.newIntent(tap)
        assertEquals("""window.openPushNotification({"threadId":"t1"});""", app.lastScript())

        val action = Intent("shortwave.android.base.Push.PUSH_ACTION_INTENT_ACTION").putExtra("sw_push_action", "star")
        app.controller.newIntent(action)
        assertEquals("""window.pushNotificationAction({...{"sw_push_action":"star"}, action: "star"});""", app.lastScript())
        // The unrecognized action is expected to evaluate nothing, leaving three scripts in all.
        app.controller.newIntent(action.putExtra("sw_push_action", "unknown"))
        assertEquals(3, app.scripts.size)

        // At launch, "done" is expected to be renamed to markDone in the payload, while "star"
        // above passed through unchanged.
        val atLaunch = Launched(action.putExtra("sw_push_action", "done")).loadPage()
        assertTrue(atLaunch.contains("""window.INJECTED_PUSH_ACTION_PAYLOAD = {...{"sw_push_action":"done"}, action: "markDone"};"""))
    }

    @Test
    fun pageFinishedRunsQueuedScriptsInOrderAndSendsPushTokenOnce() {
        val app = Launched()
        app.injectedScript()
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/a")))
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/b")))
        // Intents that arrive before the page has finished are held back, not evaluated.
        assertTrue(app.scripts.isEmpty())

        app.client.onPageFinished(app.webview, FRONTEND)
        idleMain()
        // The first onPageFinished runs the queued URLs in arrival order and then sends the push
        // token. The second adds nothing, so the total stays at three.
        app.client.onPageFinished(app.webview, FRONTEND)
        idleMain()
        val scripts = app.scripts.map { it.trim() }
        assertEquals("""window.openUrl("https:\/\/localhost\/a");""", scripts[0])
        assertEquals("""window.openUrl("http:\/\/localhost\/b");""", scripts[1])
        assertTrue(scripts[2].matches(Regex("""window\.onPushToken\("[\w-]+"\);""")))
        assertEquals(3, scripts.size)
    }

    @Test
    fun navigationKeepsFrontendAndOpensOthersOutside() {
        val app = Launched()
        // false keeps a front-end URL inside the WebView. Any other URL returns true and is handed
        // to a VIEW intent instead.
        assertFalse(app.client.shouldOverrideUrlLoading(app.webview, pageRequest("${FRONTEND}inbox")))
        assertTrue(app.client.shouldOverrideUrlLoading(app.webview, pageRequest("https://example.com/a")))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/a", opened.dataString)

        // With activity checks on, Robolectric throws when no activity resolves the intent, so
        // starting the browser fails and an alert with that title is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(app.client.shouldOverrideUrlLoading(app.webview, pageRequest("https://example.com/b")))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Opening browser failed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun fileChooserHandsBackPickedUris() {
        val app = Launched()
        val picked = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        // Opens the chooser, requires the activity to start it as ACTION_CHOOSER for a result, and
        // feeds a result back unless resultCode is null.
        fun choose(resultCode: Int?, data: Intent?) {
            // A null array from the activity is recorded as a null entry.
            app.webview.webChromeClient!!.onShowFileChooser(app.webview, ValueCallback { picked += it?.toList() }, params)
            val request = shadowOf(app.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
            if (resultCode != null) shadowOf(app.activity).receiveResult(request.intent, resultCode, data)
        }

        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        choose(Activity.RESULT_OK, Intent().setData(a))
        choose(null, null)
        choose(Activity.RESULT_CANCELED, null)
        // The third chooser is never answered, yet two nulls follow [a]. So its callback is
        // expected to get null as well as the cancelled fourth's. Clip data gives both URIs in
        // order, and a plain data URI gives one.
        assertEquals(listOf(listOf(a, b), listOf(a), null, null), picked)
    }

    @Test
    fun backAsksPageThenGoesBackOrFinishes() {
        val app = Launched()
        app.loadPage()
        app.activity.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page, and the same answer callback is then fed three times.
        assertEquals("window.onBackButton()", app.lastScript())
        val webview = shadowOf(app.webview)
        val pageAnswer = webview.lastEvaluatedJavascriptCallback

        // "true" means the page handled back, so nothing else happens. "false" goes back in
        // history when possible and finishes the activity otherwise.
        pageAnswer.onReceiveValue("true")
        webview.setCanGoBack(true)
        pageAnswer.onReceiveValue("false")
        assertEquals(1, webview.goBackInvocations)
        assertFalse(app.activity.isFinishing)

        webview.setCanGoBack(false)
        pageAnswer.onReceiveValue("false")
        assertTrue(app.activity.isFinishing)
    }
}
