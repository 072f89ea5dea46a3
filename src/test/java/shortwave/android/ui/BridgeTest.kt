/*
 * Tests the calls the page makes through the ShortwaveAndroid interface: each test loads the page
 * for its nonce, calls a bridge method with it, and reads the outcome from the last evaluated
 * script, which settles window.BRIDGE_CALLBACKS[callbackId] by resolve or reject. Calls that
 * finish later need idleMain before the check.
 */
package shortwave.android.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.messaging.FirebaseMessaging

import java.io.ByteArrayInputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import shortwave.android.base.AuthToken
import shortwave.android.base.AuthTokenStorage
import shortwave.android.services.NotificationManagerHelper

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fresh activity per test, with the page loaded so the nonce is set before any bridge call.
     */
    private val app = Launched().apply { loadPage() }

    /** The first line of the last script: how the page's promise was settled. */
    private fun settled() = app.lastScript().lines().first()

    @Test
    fun signInResolvesAuthCodeOrRejects() {
        val activity = shadowOf(app.activity)
        // Starts a sign-in for callbackId and returns the intent it launched for a result, which
        // the test then answers with receiveResult.
        fun signIn(callbackId: String): Intent {
            app.bridge.getServerAuthCode(app.nonce, callbackId, "email,profile", false)
            idleMain()
            return activity.nextStartedActivityForResult.intent
        }

        val request = signIn("c1")
        // The client id comes from the manifest's server_google_client_id, and the comma-separated
        // scopes arrive as a list.
        assertEquals("local-client-id.apps.googleusercontent.com", request.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID))
        assertEquals(listOf("email", "profile"), request.getStringArrayExtra(GoogleSignIn.EXTRA_REQUESTED_SCOPES)!!.toList())
        activity.receiveResult(request, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-1"))
        assertEquals("""window.BRIDGE_CALLBACKS["c1"].resolve({"authCode":"code-1"});""", settled())

        // Sign-in status codes and the error each one is expected to reject with.
        val failures = mapOf(
            CommonStatusCodes.NETWORK_ERROR to "network-error",
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED to "user-cancelled",
            GoogleSignInStatusCodes.SIGN_IN_FAILED to "unexpected-error",
        )
        for ((status, error) in failures) {
            activity.receiveResult(signIn("c2"), Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, status))
            assertEquals("""window.BRIDGE_CALLBACKS["c2"].reject("$error");""", settled())
        }
        // A cancelled result with no data rejects as user-cancelled, the same as
        // SIGN_IN_CANCELLED.
        activity.receiveResult(signIn("c3"), Activity.RESULT_CANCELED, null)
        assertEquals("""window.BRIDGE_CALLBACKS["c3"].reject("user-cancelled");""", settled())

        // A second sign-in while the first still waits rejects the first one.
        signIn("first")
        signIn("second")
        assertEquals("""window.BRIDGE_CALLBACKS["first"].reject("Concurrent sign in request");""", settled())
    }

    @Test
    fun cacheAuthTokenStoresOrClears() {
        val storage = AuthTokenStorage.create(context)!!
        // The expiration arrives as a string and is stored as a Long.
        app.bridge.cacheAuthToken(app.nonce, "c", "acct", "token", "refresh", "1700000000000")
        assertEquals(AuthToken("token", "refresh", 1700000000000), storage.getToken("acct"))
        assertEquals("""window.BRIDGE_CALLBACKS["c"].resolve({});""", settled())

        // An unparseable expiration clears the stored token rather than keeping the old one, and
        // so does a null token.
        app.bridge.cacheAuthToken(app.nonce, "c", "acct", "token", "refresh", "abc")
        assertNull(storage.getToken("acct"))
        app.bridge.cacheAuthToken(app.nonce, "c", "acct", "token", "refresh", "1700000000000")
        app.bridge.cacheAuthToken(app.nonce, "c", "acct", null, "refresh", "1700000000000")
        assertNull(storage.getToken("acct"))
    }

    @Test
    fun requestPushTokenResolvesToken() {
        app.bridge.requestPushToken(app.nonce, "c")
        idleMain()
        // The expected token is read from the same FirebaseMessaging instance, whatever token the
        // test environment hands out.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("""window.BRIDGE_CALLBACKS["c"].resolve({"token":"$token"});""", settled())
    }

    @Test
    fun copyToClipboardPutsText() {
        app.bridge.copyToClipboard(app.nonce, "c", "copied text")
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("copied text", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("""window.BRIDGE_CALLBACKS["c"].resolve({});""", settled())
    }

    @Test
    fun requestAppReviewResolvesSuccess() {
        app.bridge.requestAppReview(app.nonce, "c")
        idleMain()
        // The review flow is expected to resolve with success false here.
        assertEquals("""window.BRIDGE_CALLBACKS["c"].resolve({"success":false});""", settled())
    }

    @Test
    fun clearNotificationsForAccountRemovesOnlyThatAccount() {
        // Notifications are added through the app's helper under groups a1 and a2; clearing a1
        // must leave only a2's.
        val clicked = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        for ((id, account) in listOf(1 to "a1", 2 to "a1", 3 to "a2")) {
            val notification = Notification.Builder(context, "messages").setGroup(account).build()
            NotificationManagerHelper.addGroupedNotification(context, id, notification, account, clicked)
        }
        app.bridge.clearNotificationsForAccount(app.nonce, "a1", "c")
        val remaining = context.getSystemService(NotificationManager::class.java).activeNotifications
        assertEquals(setOf("a2"), remaining.map { it.notification.group }.toSet())
        assertEquals("""window.BRIDGE_CALLBACKS["c"].resolve({});""", settled())
    }

    @Test
    fun imagePasteFollowsContentEditableFocus() {
        val image = Uri.parse("content://keyboard/image")
        // Three bytes sit behind the image URI; while the page reports focus in a contenteditable,
        // commitContent accepts the image and the page gets it as a base64 data URL with the slash
        // written as \/.
        shadowOf(context.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        fun paste() = app.webview.onCreateInputConnection(EditorInfo())!!
            .commitContent(InputContentInfo(image, ClipDescription("image", arrayOf("image/png"))), 0, null)

        app.bridge.hasContentEditableFocus(app.nonce, true)
        assertTrue(paste())
        idleMain()
        assertEquals("""window.pasteImage("data:image\/png;base64,AQID");""", app.lastScript())
        app.bridge.hasContentEditableFocus(app.nonce, false)
        // Without that focus the keyboard's image is refused.
        assertFalse(paste())
    }

    @Test
    fun pageErrorsAreLoggedAndWrongNonceRefused() {
        app.bridge.onError(app.nonce, "boom", "app.js", "3", "7", "{}")
        // Page errors are logged under tag WEBVIEW as [url|line:column] message: error.
        assertEquals("[app.js|3:7] boom: {}", ShadowLog.getLogsForTag("WEBVIEW").last().msg)

        // A wrong nonce throws IllegalArgumentException before anything happens, so the clipboard
        // stays empty.
        assertThrows(IllegalArgumentException::class.java) { app.bridge.copyToClipboard("wrong", "c", "stolen") }
        assertThrows(IllegalArgumentException::class.java) { app.bridge.onError("wrong", "m", "u", "1", "1", "e") }
        assertNull(context.getSystemService(ClipboardManager::class.java).primaryClip)
    }
}
