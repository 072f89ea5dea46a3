/*
 * Hosts the web client in a ShortwaveWebView and connects it to native Android features.
 * createWebview builds the view, installs Client and ChromeClient, exposes Callbacks as the
 * ShortwaveAndroid JavaScript interface and loads the frontend URL. Client answers the request for
 * /webview_support.js with a generated script. That script carries the initial intent payload and
 * defines window.INJECTED_BRIDGE, whose promise-returning methods call Callbacks with a random
 * nonce and a callback id; Callbacks settles them through window.BRIDGE_CALLBACKS. Intents that
 * arrive later go through handleIntent, and the back button consults window.onBackButton before
 * native navigation.
 */
package shortwave.android.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging

import io.sentry.Sentry

import java.io.ByteArrayInputStream
import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import shortwave.android.R
import shortwave.android.base.AuthToken
import shortwave.android.base.AuthTokenStorage
import shortwave.android.base.Push
import shortwave.android.base.await
import shortwave.android.services.NotificationManagerHelper
import shortwave.android.services.PushNotificationActionReceiver

/**
 * Produces a JavaScript object literal, not JSON: the payload's fields are spread and an action
 * property is added after them. For example, {"id":"1"} with "reply" gives {...{"id":"1"}, action:
 * "reply"}. Because action comes last, it overrides any "action" key inside the payload.
 */
internal fun JSONObject.toPushActionJsPayload(actionType: String): String {
    val data = encodeJsonObject(this)
    val properties = listOf(
            "...${data}",
            "action: ${escapeJsString(actionType)}"
    )
    return "{${properties.joinToString(", ")}}"
}

/**
 * Builds a log summary that covers only four routing extras. A missing extra is shown as null
 * rather than left out, e.g. {accountId=a1, threadGroupId=null, threadId=null, clusterId=null}.
 */
internal fun Intent.intentLogInfo(): String {
    val data = listOf("accountId", "threadGroupId", "threadId", "clusterId").associateWith {
        if (this.hasExtra(it)) getStringExtra(it) else null
    }

    return "action=${action}, type=${type}, scheme=${scheme} $data"
}

/**
 * Builds a data URL of the form data:image/png;base64,<payload>. NO_WRAP keeps the base64 free of
 * line breaks, so the string stays on one line when embedded in a script.
 */
fun createDataUrl(mimeType: String, bytes: ByteArray): String = buildString {
    append("data:")
    append(mimeType)
    append(";base64,")
    append(Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/**
 * JSONObject.quote returns a double-quoted, escaped literal, e.g. a"b becomes "a\"b". It is used
 * wherever a Kotlin string is interpolated into a script.
 */
internal fun escapeJsString(str: String): String = JSONObject.quote(str)

/**
 * toString yields compact JSON, which is also a valid JavaScript object literal when interpolated.
 */
internal fun encodeJsonObject(value: JSONObject) = value.toString()

/**
 * The extension forms need JvmName because on the JVM a receiver becomes the first parameter.
 * Without it they would have the same static signature as the top-level functions and clash.
 */
@JvmName("escapeJsStringExtension")
internal fun String.escapeJsString(): String = escapeJsString(this)

@JvmName("encodeJsonObjectExtension")
internal fun JSONObject.encodeJsonObject(): String = encodeJsonObject(this)

class WebViewFragment : Fragment(R.layout.fragment_webview) {
    // Holds the page's pending file-chooser callback, at most one at a time. It is cleared before
    // being answered, so each callback is invoked once.
    private var fileCallback: ValueCallback<Array<Uri>?>? = null

    private val fileSelectorCallback =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            fileCallback?.let {
                fileCallback = null
                var uris: Array<Uri>? = null
                // A result other than RESULT_OK delivers null, which the WebView treats as a
                // cancelled selection.
                if (result.resultCode == Activity.RESULT_OK) {
                    val clipData = result.data?.clipData
                    if (clipData != null) {
                        // Multiple files were selected
                        uris = Array(clipData.itemCount) { i ->
                            clipData.getItemAt(i).uri
                        }
                    } else {
                        // Single file was selected
                        uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                    }
                }
                // The WebView expects each chooser callback to be answered exactly once, with null
                // meaning cancellation.
                it.onReceiveValue(uris)
            }
        }

    // The outcome is only logged; a denial changes nothing else here.
    private val requestPermissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            Log.i("SW", "User granted push permissions: $isGranted")
        }

    // Forwards the result to the current Callbacks, which settles the pending sign-in promise. If
    // the webview was destroyed in the meantime, webviewCallbacks is null and the result is
    // dropped.
    private val googleSignInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            webviewCallbacks?.handleGoogleSignInResult(it)
        }

    // Set by createWebview and cleared by destroyWebview, so it is null whenever the fragment has
    // no view.
    var webview: ShortwaveWebView? = null
    var webviewCallbacks: Callbacks? = null

    companion object {
        /**
         * Path on the frontend origin that Client.shouldInterceptRequest answers with generated
         * script instead of a network response.
         */
        private const val INJECTED_JAVASCRIPT_PATH = "/webview_support.js"

        // Time at which this class was loaded, passed to the web app as the app start time.
        private val launchTimestamp = System.currentTimeMillis()
    }

    // A new WebView is built for every new view. A fragment that outlives its view gets a fresh
    // WebView and a fresh Client carrying the activity's current intent.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        createWebview(view)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is registered as lifecycle owner, so the callback goes away with it. With a
        // webview, the page decides first; without one, the activity finishes.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                webview?.let {
                    // BackButtonResultCallback acts only when the page returns false, so a true,
                    // undefined or non-boolean result keeps the press for the page.
                    it.evaluateJavascript("window.onBackButton()", BackButtonResultCallback(this@WebViewFragment, it))
                } ?: (activity?.finish())
            }
        })

        // Asks only while the permission is denied. The answer is just logged by
        // requestPermissionCallback.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_DENIED
        ) {
            requestPermissionCallback.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = requireActivity().intent
        Log.i("WEBVIEW", "onViewCreated() called with activity intent: ${intent.intentLogInfo()}")
    }

    // Tears the WebView down together with the view it was added to.
    override fun onDestroyView() {
        super.onDestroyView()
        destroyWebview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells PushNotificationActionReceiver that the runner registered in createWebview is
        // gone. For a fragment, onDestroy comes after onDestroyView, so the webview has already
        // been destroyed by then.
        PushNotificationActionReceiver.onJsRunnerDestroyed()
    }

    // The order matters. The JavaScript interface is added before loadUrl so ShortwaveAndroid
    // exists when the page runs. The Client receives the activity's launch intent, which it uses
    // once when serving the injected script.
    fun createWebview(view: View) {
        Log.i("SW", "Creating webview.")
        val context = requireContext()

        val webview = ShortwaveWebView(context)
        webview.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        webview.webViewClient = Client(requireActivity().intent)
        webview.webChromeClient = ChromeClient()

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.databaseEnabled = true

        val webviewCallbacks = Callbacks(webview, bridgeNonce)
        webview.addJavascriptInterface(webviewCallbacks, "ShortwaveAndroid")
        webview.loadUrl(config?.frontendUrl.toString())
        // A push action sent here before the page finishes loading waits in ShortwaveWebView's
        // script queue.
        PushNotificationActionReceiver.setJsRunner(webview)

        val webviewContainer = view.findViewById<RelativeLayout>(R.id.webview_container)
        webviewContainer.addView(webview)
        this.webview = webview
        this.webviewCallbacks = webviewCallbacks
    }

    /**
     * Destroys the webview and drops the references to it.
     */
    fun destroyWebview() {
        Log.i("SW", "Destroying webview.")
        webview?.let {
            val webviewContainer = requireView().findViewById<RelativeLayout>(R.id.webview_container)
            webviewContainer.removeView(it)
            // WebView.destroy is meant to be called after the view has left the hierarchy, so it
            // is removed from its container first.
            it.removeAllViews()
            it.destroy()
        }
        this.webview = null
        this.webviewCallbacks = null
    }

    // Returns null when there is no webview or its client is not a Client.
    private fun getWebViewClient(): Client? = webview?.webViewClient as? Client

    // While Client still holds an initial intent, the bootstrap script has not been served yet. In
    // that case the new intent replaces the pending one and will be injected instead, and the
    // earlier intent is dropped.
    public fun handleIntent(intent: Intent) {
        Log.i("WEBVIEW", "Handling intent: ${intent.intentLogInfo()}}")

        val webViewClient = getWebViewClient()
        if (webViewClient?.initialIntent != null) {
            Log.i("WEBVIEW", "handleIntent() called before webview javascript injected. Replacing initialIntent.")
            getWebViewClient()?.let { it.initialIntent = intent }
        } else {
            // Once the script has been served, the payload is delivered by calling a page
            // function. Push actions are the exception: they go through runPushAction and return
            // early.
            val javascript = when (val payload = extractIntentPayload(intent)) {
                is IntentPayload.Email -> {
                    val jsonString = payload.data.encodeJsonObject()
                    "window.openEmailIntent($jsonString);"
                }
                is IntentPayload.ShortwaveUrl -> {
                    val jsonString = payload.url.escapeJsString()
                    "window.openUrl($jsonString);"
                }
                is IntentPayload.OpenPushNotification -> {
                    val jsonString = payload.data.encodeJsonObject()
                    "window.openPushNotification($jsonString); "
                }
                is IntentPayload.PushNotificationAction -> {
                    webview?.runPushAction(payload.data, Push.toWebAppAction(payload.actionType))
                    return
                }
                // An unrecognised intent produces no script and is ignored.
                null -> null
            }
            javascript?.let {
                // Only logs; the safe call on the next line then does nothing.
                if (webview == null) {
                    Log.e("WEBVIEW", "No webview to handle intent")
                }
                webview?.evaluateJavascript(it, null)
            }
        }
    }

    // Checks run in a fixed order and the first match wins. An ACTION_VIEW is email when its
    // scheme is mailto and a URL when it is http or https. A push action whose sw_push_action
    // extra is missing, or not recognised by Push.getAction, yields null.
    fun extractIntentPayload(intent: Intent): IntentPayload? {
        extractEmailPayload(intent)?.let { return IntentPayload.Email(it) }
        extractShortwaveLink(intent)?.let { return IntentPayload.ShortwaveUrl(it) }
        extractOpenPushNotificationPayload(intent)?.let { return IntentPayload.OpenPushNotification(it) }
        extractPushNotificationAction(intent)?.let { data ->
            val actionValue = intent.getStringExtra("sw_push_action")
            actionValue?.let { Push.getAction(it) }?.let { action ->
                return IntentPayload.PushNotificationAction(data, action)
            }
        }
        return null
    }

    private fun extractEmailPayload(intent: Intent): JSONObject? {
        val intentAction = intent.action
        val intentScheme = intent.scheme

        when (intentAction) {
            Intent.ACTION_SENDTO,
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE,
            Intent.ACTION_VIEW -> {
                // ACTION_VIEW counts as email only for mailto, while the SEND actions are accepted
                // with any scheme.
                if (intentAction == Intent.ACTION_VIEW && intentScheme != "mailto") return null

                val mailToUri = if (intentScheme == "mailto") intent.dataString else null
                val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                val messageBody = intent.getStringExtra(Intent.EXTRA_TEXT)
                val messageType = intent.type
                val emailTo = intent.getStringArrayExtra(Intent.EXTRA_EMAIL)
                val emailCc = intent.getStringArrayExtra(Intent.EXTRA_CC)
                val emailBcc = intent.getStringArrayExtra(Intent.EXTRA_BCC)

                // Pull attachments, if any are present
                val attachmentUris = ArrayList<Uri>()
                // Attachments are read only when a MIME type is set, and only from EXTRA_STREAM:
                // one Uri for ACTION_SEND and a list for ACTION_SEND_MULTIPLE. SENDTO and VIEW
                // never yield attachments.
                if (messageType != null) {
                    if (intentAction == Intent.ACTION_SEND) {
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (uri != null) {
                            attachmentUris.add(uri)
                        }
                    } else if (intentAction == Intent.ACTION_SEND_MULTIPLE) {
                        val attachments = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                        if (attachments != null) {
                            attachmentUris.addAll(attachments)
                        }
                    }
                }

                // Converted attachments and their error messages both go into the payload.
                // Conversion problems therefore do not stop the email intent.
                val attachmentPayloads = AttachmentPayloads.convertFrom(attachmentUris, requireContext())

                return EmailIntentPayload.toJson(
                    EmailIntentPayload(
                        mailToUri,
                        subject,
                        emailTo,
                        emailCc,
                        emailBcc,
                        messageBody,
                        attachmentPayloads.attachments,
                        attachmentPayloads.errorMessages,
                    )
                )
            }
        }

        return null
    }

    // Flattens every extra into a JSON object through getString. Bundle.getString returns null for
    // values that are not strings, so such extras lose their values.
    private fun extractPushNotificationPayload(intent: Intent): JSONObject? {
        return intent.extras?.let { bundle ->
            val bundleMap = bundle.keySet()
                .map { key -> Pair(key, bundle.getString(key)) }
                .toMap()
            JSONObject(bundleMap)
        }
    }

    // A null action never matches, so such intents fall through to null.
    private fun extractOpenPushNotificationPayload(intent: Intent): JSONObject? = when {
        // This is a prefix match, so actions that extend this string are also treated as opening a
        // notification. Push actions, in extractPushNotificationAction, must match exactly.
        intent.action?.startsWith("shortwave.android.base.Push.OPEN_NOTIFICATION_INTENT_ACTION") ?: false ->
            extractPushNotificationPayload(intent)
        else -> null
    }

    // Must equal the action string exactly; prefixed variants are not push actions.
    private fun extractPushNotificationAction(intent: Intent): JSONObject? = when {
        intent.action == "shortwave.android.base.Push.PUSH_ACTION_INTENT_ACTION" -> extractPushNotificationPayload(intent)
        else -> null
    }

    // Any http or https VIEW intent matches, whatever the host, and the full URL string is passed
    // on.
    private fun extractShortwaveLink(intent: Intent): String? = when {
        intent.action == Intent.ACTION_VIEW && (intent.scheme == "https" || intent.scheme == "http") -> intent.dataString
        else -> null
    }

    // Wraps the WebView's chooser intent in ACTION_CHOOSER and launches it. The result arrives in
    // fileSelectorCallback. Returning true tells the WebView the request is handled and its
    // callback will be answered.
    inner class ChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>?>, fileChooserParams: FileChooserParams
        ): Boolean {
            // Release the previous callback if there was one.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback

            val intent = fileChooserParams.createIntent()
            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, intent)
            }
            fileSelectorCallback.launch(chooserIntent)
            return true
        }
    }

    // initialIntent is used and set to null the first time the bootstrap script is requested.
    // Before that, handleIntent may replace it.
    inner class Client(var initialIntent: Intent?) : WebViewClient() {
        /**
         * Ensures the push token is only sent once, unless fetching it failed.
         */
        var pushTokenNotified = false

        /**
         * The webview loads frontend URLs itself; any other URL is opened with an external intent.
         */
        override fun shouldOverrideUrlLoading(webview: WebView, request: WebResourceRequest): Boolean {
            val requestUrl = request.url.toString()
            // This is a prefix match on the frontend URL's string, so any path under it loads in
            // place. Every other URL is handed to an external activity, and returning true keeps
            // the WebView on its current page.
            if (requestUrl.startsWith(config?.frontendUrl.toString())) {
                return false
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = request.url
                // ActivityNotFoundException means no installed app handles the URL. Other failures
                // get a generic dialog instead.
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("WEBVIEW", "No activity found to handle url: ${request.url}", e)
                AlertDialog.Builder(requireContext())
                    .setTitle("Opening browser failed")
                    .setMessage("We encountered an error trying to open your web browser.")
                    .show()
            } catch (e: Exception) {
                Log.e("WEBVIEW", "Error opening url: ${request.url}", e)
                AlertDialog.Builder(requireContext())
                    .setTitle("Opening browser failed")
                    .setMessage("We encountered an unexpected error. If this issues persists, " +
                        "please reach out to support@mailapp.example.")
                    .show()
            }
            return true
        }

        /**
         * The only URL we should intercept is the injected javascript.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Without config there is no frontend URL to compare against, so nothing is
            // intercepted.
            val config = this@WebViewFragment.config
            if (config == null) {
                return super.shouldInterceptRequest(view, request)
            }
            val frontendUrl = config.frontendUrl
            // Same origin as the frontend, with the path replaced by INJECTED_JAVASCRIPT_PATH.
            val injectedJavascriptUrl = frontendUrl.copy(encodedPath = INJECTED_JAVASCRIPT_PATH)
            val requestUrl = request.url.toString()

            // Only intercept the request for the injected javascript.
            if (!requestUrl.startsWith(injectedJavascriptUrl.toString())) {
                return super.shouldInterceptRequest(view, request)
            }

            // Needs a live activity, because building an email payload calls requireContext to
            // read attachments.
            if (activity == null) {
                return super.shouldInterceptRequest(view, request)
            }

            // We only inject push/intent states once. They should only be used on *load*.
            val intentPayload = initialIntent?.let {
                Log.i("WEBVIEW", "Injecting webview javascript with initial intent: ${it.intentLogInfo()}")
                extractIntentPayload(it)
            }
            // Clearing marks the bootstrap as served. From here on, handleIntent sends intents
            // straight to the page instead of replacing initialIntent.
            initialIntent = null

            // One intent yields one payload type, so at most one of the injected payload globals
            // is set. The others become undefined.
            val pushPayloadJsObj = (intentPayload as? IntentPayload.OpenPushNotification)?.data
            val pushActionJsObj = (intentPayload as? IntentPayload.PushNotificationAction)
                ?.let { it.data.toPushActionJsPayload(Push.toWebAppAction(it.actionType)) }
                ?: "undefined"

            // For security reasons, ensure this request was generated from the frontend app.
            // Otherwise, a maliciously crafted email could attempt to load our JavaScript in a fake page.
            val referrer = request.requestHeaders["Referer"]
            // The comparison is an exact string match: the Referer must equal frontendUrl's string
            // form, so a referring page on another path of the same origin also fails.
            if (referrer != frontendUrl.toString()) {
                Log.e("WEBVIEW", "Invalid cross-origin request: $referrer")
                return super.shouldInterceptRequest(view, request)
            }

            val emailPayloadJsObj = (intentPayload as? IntentPayload.Email)?.data
            val shortwaveUrl = (intentPayload as? IntentPayload.ShortwaveUrl)?.url
                ?.escapeJsString()
                ?: "undefined"

            // Exposed to the page as INJECTED_BRIDGE.config.
            val appMetadataObject = JSONObject(
                mapOf(
                    "clientName" to config.clientName,
                    "protocolVersion" to config.buildProtocolVersion,
                )
            )

            val pushPayloadEncoded = pushPayloadJsObj.encodeOptionalJsonObject()
            val emailPayloadEncoded = emailPayloadJsObj.encodeOptionalJsonObject()

            // The nonce lives in a closure constant rather than on window. Each bridge call passes
            // it back, and Callbacks refuses any call whose nonce differs.
            val escapedNonce = bridgeNonce.escapeJsString()
            // Each bridge method stores {resolve, reject} under a random callback id before
            // calling native code, which settles the promise later through Callbacks.resolve or
            // Callbacks.reject. Scopes are joined with commas because the interface takes only
            // primitive arguments. clearNotificationsForAccount passes accountId before
            // callbackId, matching the Kotlin signature. The focus listeners report whether a
            // contenteditable element is focused, which controls image pasting.
            val messageBytes = """
(() => {
   const nonce = $escapedNonce;
   window.INJECTED_APP_START_TIMESTAMP_MS = $launchTimestamp;
   window.INJECTED_PUSH_PAYLOAD = $pushPayloadEncoded;
   window.INJECTED_PUSH_ACTION_PAYLOAD = $pushActionJsObj;
   window.INJECTED_EMAIL_PAYLOAD = $emailPayloadEncoded;
   window.INJECTED_URL = $shortwaveUrl;
   window.BRIDGE_CALLBACKS = {};
   window.INJECTED_BRIDGE = {
     config: ${appMetadataObject.encodeJsonObject()},
     getServerAuthCode: ({scopes, loginHint, forceRefreshToken} = {}) => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       // The native bridge only supports primitive types
       const scopesString = scopes.join(',');
       ShortwaveAndroid.getServerAuthCode(nonce, callbackId, scopesString, forceRefreshToken ?? false);
     }),
     cacheAuthToken: (accountId, token, refreshToken, expirationTimestamp) => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       ShortwaveAndroid.cacheAuthToken(nonce, callbackId, accountId, token, refreshToken, expirationTimestamp);
     }),
     requestPushToken: () => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       ShortwaveAndroid.requestPushToken(nonce, callbackId);
     }),
     copyToClipboard: (str) => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       ShortwaveAndroid.copyToClipboard(nonce, callbackId, str);
     }),
     requestAppReview: () => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       ShortwaveAndroid.requestAppReview(nonce, callbackId);
     }),
     clearNotificationsForAccount: (accountId) => new Promise((resolve, reject) => {
       const callbackId = 'callback-' + Math.random();
       window.BRIDGE_CALLBACKS[callbackId] = {resolve, reject};
       ShortwaveAndroid.clearNotificationsForAccount(nonce, accountId, callbackId);
     }),
   };
   document.addEventListener('focusout', () => {
       ShortwaveAndroid.hasContentEditableFocus(nonce, false);
   });
   document.addEventListener('focusin', (e) => {
       const element = document.activeElement;
       const isHtmlElement = element instanceof HTMLElement;
       ShortwaveAndroid.hasContentEditableFocus(nonce, isHtmlElement && element.isContentEditable);
   });
   window.onerror = function(msg, url, line, column, error) {
     ShortwaveAndroid.onError(
       nonce,
       msg,
       url,
       line,
       column,
       JSON.stringify(error)
     );
   };
})();
                        """.toByteArray()

            // Kotlin's toByteArray encodes UTF-8, which matches the charset declared on the
            // response.
            return WebResourceResponse("text/javascript", "UTF-8", ByteArrayInputStream(messageBytes))
        }

        /**
         * An absent object becomes the JavaScript literal undefined, so page code can test for a
         * missing payload.
         */
        private fun JSONObject?.encodeOptionalJsonObject(): String {
            return this?.encodeJsonObject() ?: "undefined"
        }

        /**
         * Unlocks ShortwaveWebView's script queue. The push token is sent once per Client, and the
         * flag is reset on failure so that the next finished page load tries again.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val shortwaveWebView = view as ShortwaveWebView
            shortwaveWebView.markWebAppLoaded()

            // Notify web about push token
            if (!pushTokenNotified) {
                pushTokenNotified = true
                // await suspends until Firebase returns the token. The token is then passed to
                // window.onPushToken as a quoted string.
                CoroutineScope(Dispatchers.Main).launch {
                    val token = try {
                        FirebaseMessaging.getInstance().token.await()
                    } catch (e: Exception) {
                        Log.e("WEBVIEW", "Failed to get push notification token", e)
                        pushTokenNotified = false
                        return@launch
                    }
                    shortwaveWebView.evaluateJavascript("""
                window.onPushToken(${token.escapeJsString()});
            """, null)
                }
            }
        }
    }

    // Sixteen random bytes encode to 24 base64 characters, so the nonce is never empty and passes
    // the check in Callbacks. It is created once per fragment instance and shared by every webview
    // that fragment creates.
    private val bridgeNonce: String = ByteArray(16).let {
        SecureRandom().nextBytes(it)
        Base64.encodeToString(it, Base64.NO_WRAP)
    }

    /**
     * We guard all of our calls with a nonce stored in the webview javascript. The value is randomly generated, and
     * resides in the injected javascript returned to the web app. This protects against executing our JS bridge on
     * different pages.
     */
    inner class Callbacks(private val view: ShortwaveWebView, private val nonce: String) {
        /**
         * Holds the callback id of the single pending sign-in promise, or null when no sign-in is
         * in progress.
         */
        private var loginCallbackId: String? = null

        init {
            require(nonce.isNotEmpty()) { "nonce must not be empty" }
        }

        /**
         * Storage may be absent, since calls use ?.. In that case caching is skipped, but the
         * promise is still resolved.
         */
        private val tokenStorage = AuthTokenStorage.create(requireContext())

        /**
         * A mismatch throws IllegalArgumentException before any work is done, and that call's
         * promise is never settled.
         */
        private fun validateNonce(jsNonce: String) {
            require(jsNonce == nonce) { "Invalid nonce for JS bridge API call" }
        }

        /**
         * The result is interpolated as JSON. The page entry is deleted after settling, so a
         * callback id can be settled only once. Calling into the WebView has to happen on the main
         * thread, and most bridge methods therefore call this from lifecycleScope coroutines.
         */
        fun resolve(callbackId: String, result: JSONObject) {
            view.evaluateJavascript("""
        window.BRIDGE_CALLBACKS[${callbackId.escapeJsString()}].resolve($result);
        delete window.BRIDGE_CALLBACKS[${callbackId.escapeJsString()}];
        """, null)
        }

        /**
         * The error text is passed to reject as a quoted JavaScript string.
         */
        fun reject(callbackId: String, error: String) {
            view.evaluateJavascript("""
        window.BRIDGE_CALLBACKS[${callbackId.escapeJsString()}].reject(${error.escapeJsString()});
        delete window.BRIDGE_CALLBACKS[${callbackId.escapeJsString()}];
        """, null)
        }

        @JavascriptInterface
        fun getServerAuthCode(nonce: String, callbackId: String, scopesString: String, forceRefreshToken: Boolean) {
            validateNonce(nonce)

            // Splits on commas, e.g. "email,profile" gives two Scope objects.
            val scopes = scopesString.split(",").map { Scope(it) }
            Log.e("WEBVIEW", "Request for auth code with scopes: $scopes")

            lifecycleScope.launch {
                // A newer request supersedes an older one. The older promise is rejected before
                // the new id is stored, so at most one sign-in stays pending.
                if (loginCallbackId != null) {
                    reject(loginCallbackId!!, "Concurrent sign in request")
                }
                loginCallbackId = callbackId
                loginToGoogle(callbackId, scopes, forceRefreshToken)
            }
        }

        /**
         * Settles the promise directly only on a missing config. Otherwise it launches the sign-in
         * activity, and the outcome comes back through googleSignInLauncher to
         * handleGoogleSignInResult. forceRefreshToken is passed to requestServerAuthCode.
         */
        suspend fun loginToGoogle(callbackId: String, scopes: List<Scope>, forceRefreshToken: Boolean) {
            val config = this@WebViewFragment.config

            if (config == null) {
                reject(callbackId, "Missing native config")
                return
            }

            val gsoBuilder = GoogleSignInOptions.Builder()
                .requestEmail()
                .requestProfile()
                // Request a server auth code
                .requestServerAuthCode(config.serverGoogleClientId, forceRefreshToken)

            for (scope in scopes) {
                gsoBuilder.requestScopes(scope)
            }

            val gso = gsoBuilder.build()
            val gsi = GoogleSignIn.getClient(this@WebViewFragment.requireContext(), gso)

            // Sign out any previously signed-in account before starting the sign-in flow
            gsi.signOut().await()

            googleSignInLauncher.launch(gsi.signInIntent)
        }

        /**
         * Maps the result onto the pending promise. A cancelled task, or the SIGN_IN_CANCELLED
         * status, gives "user-cancelled", and NETWORK_ERROR gives "network-error". Any other
         * ApiException gives "unexpected-error" and is also reported to Sentry.
         */
        fun handleGoogleSignInResult(result: ActivityResult) {
            val callbackId = loginCallbackId
            // Without a pending callback there is no promise to resolve.
            if (callbackId == null) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Login failed")
                    .setMessage("We encountered an unexpected error. If this issues persists, " +
                        "please reach out to support@mailapp.example.")
                    .show()
                return
            }

            // Clear callback at this point in time in the event we receive concurrent message later.
            loginCallbackId = null

            // getResult below throws ApiException when sign-in failed, and the catch maps that
            // exception to an error string.
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)

            if (task.isCanceled) {
                reject(callbackId, "user-cancelled")
                return
            }

            try {
                val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                val serverAuthCode = account.serverAuthCode

                Log.i("LOGIN", "Received the following scopes: ${account.grantedScopes.toList()} ${account.requestedScopes.toList()}")
                // Resolves with {authCode: ...} carrying the account's server auth code.
                resolve(callbackId, JSONObject(mapOf("authCode" to serverAuthCode)))
            } catch (e: ApiException) {
                Log.e("LOGIN", "Failed to get server auth code", e)
                when (e.statusCode) {
                    CommonStatusCodes.NETWORK_ERROR -> reject(callbackId, "network-error")
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> reject(callbackId, "user-cancelled")
                    else -> {
                        reject(callbackId, "unexpected-error")
                        Sentry.addBreadcrumb("Failed to get server auth code: ${e.statusCode}")
                        Sentry.captureException(e)
                    }
                }
            }
        }

        @JavascriptInterface
        fun cacheAuthToken(
            nonce: String,
            callbackId: String,
            accountId: String,
            token: String?,
            refreshToken: String?,
            expirationTime: String?,
        ) {
            validateNonce(nonce)

            // The expiration arrives as a string because the interface passes primitives; "3600"
            // parses to 3600. Text that is not a number becomes null.
            val parsedExpirationTime = try {
                expirationTime?.toLong()
            } catch (e: NumberFormatException) {
                Log.w("SW", "Failed to parse expiration time to cache token")
                null
            }

            // A null token, refresh token or expiration clears the stored token for the account.
            // Only a complete set is stored.
            if (token == null || refreshToken == null || parsedExpirationTime == null) {
                tokenStorage?.clearToken(accountId)
            } else {
                tokenStorage?.storeToken(accountId, AuthToken(token, refreshToken, parsedExpirationTime))
            }

            // The promise resolves whether or not storage exists.
            lifecycleScope.launch {
                resolve(callbackId, JSONObject())
            }
        }

        @JavascriptInterface
        fun requestPushToken(nonce: String, callbackId: String) {
            validateNonce(nonce)

            // Runs the same token fetch as onPageFinished, but on demand, and rejects the promise
            // on failure.
            lifecycleScope.launch {
                val token = try {
                    FirebaseMessaging.getInstance().token.await()
                } catch (e: Exception) {
                    Log.e("WEBVIEW", "Failed to get push notification token", e)
                    reject(callbackId, "Failed to get push notification token")
                    return@launch
                }
                resolve(callbackId, JSONObject(mapOf("token" to token)))
            }
        }

        @JavascriptInterface
        fun hasContentEditableFocus(nonce: String, focused: Boolean) {
            validateNonce(nonce)
            // Updates the flag read by handleImageInsert, so keyboard images are accepted only
            // while a contenteditable element has focus.
            view.canInputImage = focused
        }

        @JavascriptInterface
        fun onError(nonce: String, msg: String, url: String, line: String, col: String, error: String) {
            validateNonce(nonce)
            // Only logs; the page expects no reply.
            Log.e("WEBVIEW", "[$url|$line:$col] $msg: $error")
        }

        @JavascriptInterface
        fun copyToClipboard(nonce: String, callbackId: String, str: String) {
            validateNonce(nonce)

            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Shortwave", str)
            clipboard.setPrimaryClip(clip)
            resolve(callbackId, JSONObject())
        }

        /**
         * Always resolves with {success} and never rejects. true means only that both review steps
         * completed without throwing.
         */
        suspend fun requestAppReviewHelper(callbackId: String) {
            val manager = ReviewManagerFactory.create(requireContext())
            val success = try {
                val reviewInfo = manager.requestReviewFlow().await()
                manager.launchReviewFlow(requireActivity(), reviewInfo).await()
                true
            } catch (e: Exception) {
                Log.e("WEBVIEW", "Failed to request app review", e)
                false
            }
            resolve(callbackId, JSONObject(mapOf("success" to success)))
        }

        @JavascriptInterface
        fun requestAppReview(nonce: String, callbackId: String) {
            validateNonce(nonce)

            lifecycleScope.launch {
                requestAppReviewHelper(callbackId)
            }
        }

        @JavascriptInterface
        fun clearNotificationsForAccount(nonce: String, accountId: String, callbackId: String) {
            validateNonce(nonce)

            lifecycleScope.launch {
                // When the fragment is detached, context is null and nothing is cleared, yet the
                // promise still resolves.
                context?.let {
                    NotificationManagerHelper.clearNotifications(it, accountId)
                }
                resolve(callbackId, JSONObject())
            }
        }
    }

    // A nested class rather than an inner one, so it holds the fragment and webview only through
    // these explicit references.
    private class BackButtonResultCallback(
        private val fragment: WebViewFragment,
        private val webview: ShortwaveWebView,
    ) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            // evaluateJavascript returns the result as JSON, so a boolean false arrives as
            // "false", while the string "false" would arrive as "\"false\"".
            if (value == "false") {
                fragment.goBackOrExit(webview)
            }
        }
    }

    // Browser history is used first; the activity is finished only when there is nothing to go
    // back to.
    private fun goBackOrExit(webview: ShortwaveWebView) {
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            activity?.finish()
        }
    }
}
