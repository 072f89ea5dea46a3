/*
 * Carries out the action a user tapped on a push notification, using the intent extras as a JSON
 * payload. When a runner has been registered through the companion and the app is not in the
 * background, the runner gets the payload and the web app action, and the tapped notification is
 * removed. Otherwise the receiver calls the API itself on an IO coroutine. On success the grouped
 * notification is removed; on failure an error notification replaces it under the same id.
 * setJsRunner and onJsRunnerDestroyed must bracket the runner's lifetime so that a stale runner is
 * never used.
 */
package shortwave.android.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import shortwave.android.R
import shortwave.android.base.AppFocusTracker
import shortwave.android.base.AuthTokenStorage
import shortwave.android.base.Config
import shortwave.android.base.Push

class PushNotificationActionReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Held in the companion, so every receiver instance sees the same runner.
         */
        private var jsRunner: PushActionRunner? = null
        fun setJsRunner(runner: PushActionRunner) {
            jsRunner = runner
        }
        fun onJsRunnerDestroyed() {
            jsRunner = null
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing action extra or an action name that Push.getAction does not recognise ends the
        // broadcast with no effect.
        val actionName = intent.getStringExtra("sw_push_action") ?: return
        val pushAction = Push.getAction(actionName) ?: return
        val webAppAction = Push.toWebAppAction(pushAction)
        val payload = intent.extras?.let { bundle ->
            val map = bundle.keySet().associateWith { bundle.getString(it) }
            JSONObject(map)
        } ?: return
        // Copied to a local so the null check and the call use the same reference, even if
        // onJsRunnerDestroyed clears the field in between.
        val jsRunner = jsRunner
        // Let the running web app handle the action when it is in the foreground
        if (jsRunner != null && !AppFocusTracker.isAppInBackground) {
            jsRunner.runPushAction(payload, webAppAction)
            // Falls back to id 0 when the intent has no original notification id.
            val origNotificationId = intent.getIntExtra("sw_orig_notif_id", 0)
            NotificationManagerHelper.removeGroupedNotification(context, origNotificationId, NotificationManagerHelper.getGroupKey(intent))
        } else {
            handleAction(context, pushAction, payload, intent)
        }
    }

    fun handleAction(context: Context, pushAction: Push.Action, payload: JSONObject, actionIntent: Intent) {
        // optString returns an empty string for a missing key, and takeIf turns that into null so
        // both cases are rejected.
        val accountId = payload.optString("accountId").takeIf { it.isNotEmpty() }
        if (accountId == null) {
            Log.e("SW", "Missing accountId in push notification payload")
            return
        }
        val threadId = payload.optString("threadId").takeIf { it.isNotEmpty() }
        if (threadId == null) {
            Log.e("SW", "Missing threadId in push notification payload")
            return
        }
        // The user-facing text is chosen per action, while the API's own error text is only
        // logged.
        val actionErrorMessage = when (pushAction) {
            Push.Action.Done -> "Error marking thread done"
            Push.Action.Star -> "Error starring thread"
            Push.Action.Delete -> "Error deleting thread"
            Push.Action.Open -> "Error opening thread"
        }
        val apiService = createApiService(context)
        // The request runs off the main thread; goAsync keeps the broadcast alive until it finishes.
        val pendingResult: PendingResult? = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val errorMessage = try {
                when (pushAction) {
                    Push.Action.Done -> apiService.markDone(accountId, threadId).errorMessageOrNull()
                    Push.Action.Star -> apiService.star(accountId, threadId).errorMessageOrNull()
                    Push.Action.Delete -> apiService.trash(accountId, threadId).errorMessageOrNull()
                    // Open cannot be done without the app, so on this path it always ends in the
                    // error notification.
                    Push.Action.Open -> "Cannot open thread from push action"
                }
            } catch (exception: Exception) {
                Log.e("SW", "Error with push action $pushAction", exception)
                "Unknown error with push action $pushAction"
            }
            // Posting the error with the original id replaces the tapped notification instead of
            // adding a second one.
            val notificationId = actionIntent.getIntExtra("sw_orig_notif_id", 0)
            if (errorMessage == null) {
                NotificationManagerHelper.removeGroupedNotification(context, notificationId, NotificationManagerHelper.getGroupKey(actionIntent))
            } else {
                Log.i("SW", "Error with push action $pushAction: $errorMessage")
                val notification = createErrorNotification(context, actionErrorMessage, actionIntent)
                val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
                notificationManager?.notify(notificationId, notification)
            }
            // Releases the broadcast only after the notification has been updated, whichever
            // branch ran.
            pendingResult?.finish()
        }
    }

    /**
     * A new config, token storage, network and auth stack is built on each call, because the
     * receiver keeps no services between broadcasts.
     */
    private fun createApiService(context: Context): ApiService {
        val config = Config.loadFromManifest(context)
        val authTokenStorage = AuthTokenStorage.create(context)
        val networkService = NetworkService()
        val authService = AuthService(authTokenStorage, networkService, config.firebaseApiKey, config.firebaseAuthEmulatorUrl?.toString())
        return ApiService(networkService, authService, config.baseApiUrl.toString())
    }

    private fun createErrorNotification(context: Context, message: String, previousIntent: Intent): Notification {
        val channelId = context.getString(R.string.message_notif_channel_id)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(previousIntent.getStringExtra("title")?.takeIf { it.isNotEmpty() } ?: "Error")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_shortwave_notif_icon)
            .setAutoCancel(true)
        val groupKey = NotificationManagerHelper.getGroupKey(previousIntent)
        // Keeps the error in the same group as the notification it replaces.
        if (groupKey != null) {
            notificationBuilder.setGroup(groupKey)
        }
        return notificationBuilder.build()
    }
}
