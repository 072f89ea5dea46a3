/*
 * Turns Firebase push intents into notifications on the channel registered in onCreate.
 * handleIntent reads the extras, optionally fetches the sender picture through downloadBitmap, and
 * attaches PendingIntents for opening MainActivity, for the Done, Star and Delete broadcasts, and
 * for swipe-away. Each notification is keyed by its thread id's hash, or by a counter when no
 * thread id is sent, and is posted through NotificationManagerHelper, grouped by account id.
 */
package shortwave.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import java.net.HttpURLConnection
import java.net.URL
import shortwave.android.R
import shortwave.android.base.Push
import shortwave.result.Result

class ShortwaveMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Fallback ids for pushes without a threadId; as a companion member it is shared by every
         * instance in the process and restarts at 0 with it.
         */
        private var notificationIdCounter = 0
    }

    /**
     * Post-increment returns the current value, so successive calls yield 0, 1, 2 and so on.
     */
    private fun getNextNotificationId(): Int {
        return notificationIdCounter++
    }

    /**
     * Registers the channel whose id handleIntent passes to NotificationCompat.Builder, so it
     * exists before any push is shown.
     */
    override fun onCreate() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(
                getString(R.string.message_notif_channel_id),
                getString(R.string.message_notif_channel_label),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
    }

    override fun onNewToken(token: String) {}

    /**
     * Overrides the raw FirebaseMessagingService entry point, so the payload is read from intent
     * extras; the log maps the four id extras, with null for absent ones.
     */
    override fun handleIntent(intent: Intent) {
        Log.i(
            "SW",
            "ShortwaveMessagingService received push notification. ${
                listOf("accountId", "threadGroupId", "threadId", "clusterId").associateWith {
                    intent.getStringExtra(it)
                }
            }"
        )
        val sender = intent.getStringExtra("title")
        val displayTitle = intent.getStringExtra("displayTitle")
        val subject = intent.getStringExtra("subject")
        val body = intent.getStringExtra("body")
        // A push missing displayTitle or body posts nothing; empty strings still pass and only
        // skip the matching setters below.
        if (displayTitle == null || body == null) return

        val builder =
            NotificationCompat.Builder(this, getString(R.string.message_notif_channel_id))
        displayTitle.takeIf { it.isNotEmpty() }?.let { builder.setContentTitle(it) }
        body.takeIf { it.isNotEmpty() }?.let { body ->
            builder.setContentText(body)
            // Example: subject "Lunch" and body "At noon" become Lunch, a line break, At noon; a
            // null or empty subject leaves just the body.
            val subjectAndBody =
                subject?.takeIf { it.isNotEmpty() }?.let { "$it\n$body" } ?: body
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(sender)
                    .bigText(subjectAndBody)
            )
        }

        // handleIntent waits for this fetch; a failed or undecodable download sets no large icon.
        intent.getStringExtra("senderProfilePicUrl")?.let { url ->
            // Downloads synchronously.
            downloadBitmap(url)?.let(builder::setLargeIcon)
        }

        builder.setSmallIcon(R.drawable.ic_shortwave_notif_icon)
        builder.setAutoCancel(true)

        val accountId = intent.getStringExtra("accountId")
        accountId?.let(builder::setGroup)

        val threadId = intent.getStringExtra("threadId")
        /**
         * The notification id is derived from the thread id by hashing, so later pushes for the
         * same thread map to the same notification. A hash collision makes two threads share one
         * notification.
         */
        val notificationId = threadId?.hashCode() ?: getNextNotificationId()
        // The id goes into the intent action, so with the shared request code 0 each notification
        // gets its own PendingIntent, while a repeat push for one thread updates the earlier one's
        // extras.
        builder.setContentIntent(
            onNotificationClickPendingIntent(intent.extras, notificationId.toString())
        )

        // Action buttons only for pushes that carry a thread id.
        if (intent.hasExtra("threadId")) {
            // Each action string joins the action name and notification id, so the three buttons
            // never share one PendingIntent.
            builder.addAction(
                R.drawable.baseline_done_24,
                "Done",
                pushActionPendingIntent(Push.Action.Done, notificationId, accountId, intent)
            )
            builder.addAction(
                R.drawable.baseline_outline_star_24,
                "Star", pushActionPendingIntent(Push.Action.Star, notificationId, accountId, intent)
            )
            builder.addAction(
                R.drawable.baseline_delete_outline_24, "Delete",
                pushActionPendingIntent(Push.Action.Delete, notificationId, accountId, intent)
            )
        }

        if (accountId != null) {
            builder.setDeleteIntent(swipedAwayPendingIntent(accountId, notificationId))
        }

        // The sound is set only when okOrNull yields a URI; otherwise no explicit sound is set.
        Result.catching {
            Uri.parse("android.resource://${packageName}/${R.raw.notification}")
        }.okOrNull()?.let { soundUri -> builder.setSound(soundUri) }

        // Click target for the account's grouped summary notification.
        val summaryNotificationPendingIntent = onNotificationClickPendingIntent(
            Bundle().apply { putString("accountId", intent.getStringExtra("accountId")) },
            // The id must differ per account, otherwise PendingIntent.getActivity would reuse
            // the PendingIntent of another account.
            accountId.orEmpty(),
        )
        // accountId may be null here; the summary click target carries only the accountId extra,
        // while the notification's own click intent carries every push extra.
        NotificationManagerHelper.addGroupedNotification(
            this,
            notificationId,
            builder.build(),
            accountId,
            summaryNotificationPendingIntent
        )
    }

    /**
     * Explicit intent to MainActivity by class name. Extras are not part of PendingIntent
     * matching, so the id suffix in the action is what separates these; FLAG_UPDATE_CURRENT
     * replaces the extras of a matching one.
     */
    private fun onNotificationClickPendingIntent(
        extrasToAdd: Bundle?,
        id: String
    ): PendingIntent {
        val notifIntent = Intent()
        notifIntent.action = "shortwave.android.base.Push.OPEN_NOTIFICATION_INTENT_ACTION-$id"
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one;
        // NEW_TASK is required to start an activity from a service.
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (extrasToAdd != null) notifIntent.putExtras(extrasToAdd)
        notifIntent.component =
            ComponentName(this, "shortwave.android.ui.MainActivity")

        return PendingIntent.getActivity(
            this,
            0,
            notifIntent,
            PendingIntent.FLAG_ONE_SHOT or
                PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Broadcast to PushNotificationActionReceiver with the action name, notification id, group key
     * and every extra of the original push.
     */
    private fun pushActionPendingIntent(
        action: Push.Action,
        notificationId: Int,
        groupKey: String?,
        originalIntent: Intent
    ): PendingIntent {
        val intent =
            Intent(this, PushNotificationActionReceiver::class.java).also { i ->
                i.action = "${action.stable}-$notificationId"
                i.putExtra("sw_push_action", action.stable)
                i.putExtra("sw_orig_notif_id", notificationId)
                i.putExtra("sw_notif_group_key", groupKey)
                originalIntent.extras?.let(i::putExtras)
            }
        return PendingIntent.getBroadcast(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or
                PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Broadcast to PushNotificationDeletedReceiver with the group key; the id suffix keeps each
     * notification's intent distinct.
     */
    private fun swipedAwayPendingIntent(groupKey: String, notificationId: Int): PendingIntent {
        val intent =
            Intent(this, PushNotificationDeletedReceiver::class.java).also { intent ->
                intent.action =
                    "remove_notification-$notificationId"
                intent.putExtra("sw_notif_group_key", groupKey)
            }
        return PendingIntent.getBroadcast(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or
                PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
    }
}

/**
 * Fetches and decodes an image over HTTP on the calling thread. Any exception, such as a malformed
 * URL, a non-HTTP URL failing the cast, or an I/O error, is logged and yields null.
 */
internal fun downloadBitmap(url: String): Bitmap? = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.doInput = true
        connection.connect()
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    Log.i("SW", "Failed to fetch profile picture: $e")
    null
}
