/*
 * Tests push notifications end to end: deliver hands a push to whichever service the manifest
 * registers for the FCM messaging action, and notifications are read back under
 * threadId.hashCode() or, for the group summary, accountId.hashCode(). Buttons are pressed by
 * sending their PendingIntents, with AppFocusTracker set directly to pick the path: in front the
 * action runs in the page, in the background it calls the MailApiServer stub with the stored
 * token.
 */
package shortwave.android.services

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import shortwave.android.base.AppFocusTracker
import shortwave.android.base.AuthToken
import shortwave.android.base.AuthTokenStorage
import shortwave.android.base.Config
import shortwave.android.ui.Launched
import shortwave.android.ui.idleMain
import shortwave.stubs.MailApiServer

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * The app's API calls go to the configured base API URL, so the stub takes that same port; it
     * is stopped after each test.
     */
    private val server = MailApiServer.start(Config.loadFromManifest(context).baseApiUrl.port)
    private val storage = AuthTokenStorage.create(context)!!

    @After
    fun stopServer() = server.stop()

    /** A push as FCM delivers it, to the service that the manifest registers for it. */
    private fun deliver(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // The service is found by its intent filter, so the test needs no class name; !! fails
        // when none is registered.
        val service = context.packageManager.resolveService(intent, 0)!!.serviceInfo
        // Class.forName gives Class<*>, so this cast is unchecked; create and startCommand run the
        // service's onCreate and onStartCommand.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(service.name) as Class<Service>, intent).create().startCommand(0, 1)
    }

    private fun deliverThread(threadId: String) =
        deliver("displayTitle" to "Ann", "title" to "Ann Lee", "body" to "Hi", "accountId" to "acct", "threadId" to threadId)

    private fun notification(id: Int): Notification? = shadowOf(manager).getNotification(id)

    /**
     * Tokens default to a pair the stub issues on signIn; expiration is now plus validForMs, so 0
     * is already expired and 30_000 expires in 30 seconds.
     */
    private fun storeToken(validForMs: Long, tokens: Pair<String, String> = server.signIn()) =
        AuthToken(tokens.first, tokens.second, System.currentTimeMillis() + validForMs).also { storage.storeToken("acct", it) }

    /** Presses a button of a thread's notification, the app in the background, and waits for the outcome. */
    private fun pressInBackground(threadId: String, button: Int): Notification? {
        deliverThread(threadId)
        PushNotificationActionReceiver.onJsRunnerDestroyed()
        // ON_STOP marks the app as in the background, so the press takes the API path instead of
        // the page.
        AppFocusTracker.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        // Button indexes follow the posted order: 0 Done, 1 Star, 2 Delete.
        notification(threadId.hashCode())!!.actions[button].actionIntent.send()
        idleMain()
        // The API call ends off the main thread, so this polls up to 200 times every 50 ms: a gone
        // notification means success, one without actions is the error notification that replaced
        // it.
        repeat(200) {
            val now = notification(threadId.hashCode())
            if (now == null || now.actions == null) return now
            Thread.sleep(50)
        }
        throw AssertionError("The action had no outcome")
    }

    @Test
    fun pushPostsNotificationWithButtonsPictureAndGroupSummary() {
        // Port 0 picks a free port; the server returns the app's own icon as the sender's picture
        // and is stopped once deliver has returned.
        val picture = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        picture.createContext("/ann.png") { exchange ->
            val bytes = File("src/main/res/drawable/ic_shortwave_notif_icon.png").readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        picture.start()
        deliver(
            "displayTitle" to "Ann", "title" to "Ann Lee", "subject" to "Lunch", "body" to "At noon", "accountId" to "acct",
            "threadId" to "t1", "senderProfilePicUrl" to "http://localhost:${picture.address.port}/ann.png",
        )
        picture.stop(0)

        assertNotNull(manager.getNotificationChannel("messages"))
        val posted = notification("t1".hashCode())!!
        assertEquals("Ann", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("At noon", posted.extras.getString(Notification.EXTRA_TEXT))
        // The expanded text joins subject and body with a newline; the expanded title is the full
        // title, the collapsed one displayTitle.
        assertEquals("Lunch\nAt noon", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("Ann Lee", posted.extras.getString(Notification.EXTRA_TITLE_BIG))
        assertNotNull(posted.getLargeIcon())
        assertEquals(listOf("Done", "Star", "Delete"), posted.actions.map { it.title })
        assertNotNull(posted.deleteIntent)
        assertEquals("acct", posted.group)
        // The group is the account id, and the summary is posted under the account id's hash with
        // FLAG_GROUP_SUMMARY set.
        assertTrue(notification("acct".hashCode())!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)

        val count = shadowOf(manager).size()
        // A push without displayTitle is expected to post nothing, so the count stays the same.
        deliver("body" to "No title", "accountId" to "acct", "threadId" to "t2")
        assertEquals(count, shadowOf(manager).size())
    }

    @Test
    fun buttonWithAppInFrontRunsActionInPage() {
        val app = Launched()
        app.loadPage()
        AppFocusTracker.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        deliverThread("t1")
        // Done with the app in front: the page gets window.pushNotificationAction with action
        // "markDone", the notification is cancelled and the stub gets no call.
        notification("t1".hashCode())!!.actions[0].actionIntent.send()
        idleMain()
        assertTrue(app.lastScript().startsWith("window.pushNotificationAction({...{"))
        assertTrue(app.lastScript().endsWith("""}, action: "markDone"});"""))
        assertTrue(app.lastScript().contains(""""threadId":"t1""""))
        assertNull(notification("t1".hashCode()))
        assertNull(server.thread("acct", "t1"))
    }

    @Test
    fun buttonInBackgroundCallsApiWithValidOrRefreshedToken() {
        storeToken(validForMs = 3_600_000)
        assertNull(pressInBackground("t1", button = 0))
        val receiver = shadowOf(context as Application).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<PushNotificationActionReceiver>().single()
        // The receiver went async, and its pending result is awaited for up to 5 seconds before
        // the server is checked.
        assertTrue(shadowOf(receiver).wentAsync())
        assertNotNull(shadowOf(shadowOf(receiver).originalPendingResult).future.get(5, TimeUnit.SECONDS))
        // Done dismisses the thread with no flags, and the summary goes with the account's last
        // notification.
        assertEquals(MailApiServer.ThreadState("DISMISSED", emptySet()), server.thread("acct", "t1"))
        assertNull(notification("acct".hashCode()))

        // A token 30 seconds from expiry is expected to be refreshed first, so the stored token
        // changes.
        val expiring = storeToken(validForMs = 30_000)
        assertNull(pressInBackground("t2", button = 1))
        assertEquals(setOf("STARRED"), server.thread("acct", "t2")!!.flags)
        assertNotEquals(expiring.token, storage.getToken("acct")!!.token)
    }

    @Test
    fun buttonInBackgroundShowsErrorWhenRefreshOrRequestFails() {
        // Already expired, with a refresh token the stub does not know: the refresh fails and
        // Delete leaves an error notification in the same group.
        storeToken(validForMs = 0, tokens = "id" to "unknown-refresh-token")
        val refreshFailed = pressInBackground("t1", button = 2)!!
        assertEquals("Error deleting thread", refreshFailed.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Ann Lee", refreshFailed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("acct", refreshFailed.group)

        // Not expired but never issued by the stub: the request itself is rejected and the thread
        // is left untouched.
        storeToken(validForMs = 3_600_000, tokens = "not-issued" to "refresh")
        val rejected = pressInBackground("t2", button = 0)!!
        assertEquals("Error marking thread done", rejected.extras.getString(Notification.EXTRA_TEXT))
        assertNull(server.thread("acct", "t2"))
    }

    @Test
    fun buttonWithoutAccountDoesNothing() {
        // No accountId and no stored token: the press leaves the notification with its buttons.
        deliver("displayTitle" to "Ann", "body" to "Hi", "threadId" to "t1")
        AppFocusTracker.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        notification("t1".hashCode())!!.actions[0].actionIntent.send()
        idleMain()
        assertNotNull(notification("t1".hashCode())!!.actions)
    }

    @Test
    fun swipingLastNotificationCancelsGroupSummary() {
        deliverThread("t1")
        deliverThread("t2")
        for (threadId in listOf("t1", "t2")) {
            val swiped = notification(threadId.hashCode())!!
            // Swiping is acted out as cancel, then the delete intent; the summary survives t1
            // because t2 remains, and goes with t2.
            manager.cancel(threadId.hashCode())
            swiped.deleteIntent.send()
            idleMain()
            assertEquals(threadId == "t1", notification("acct".hashCode()) != null)
        }
    }

    @Test
    fun focusTrackerFollowsProcessLifecycle() {
        // AppFocusTracker is a process-wide object, so it is first set to background rather than
        // relying on an earlier test's state.
        AppFocusTracker.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "shortwave.android.lifecycle-process")
        val app = Launched()
        assertFalse(AppFocusTracker.isAppInBackground)
        app.controller.pause().stop()
        // ProcessLifecycleOwner sends ON_STOP only after a short delay, so the looper is run one
        // second ahead.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(AppFocusTracker.isAppInBackground)
    }
}
