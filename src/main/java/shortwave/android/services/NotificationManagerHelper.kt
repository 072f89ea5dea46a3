/*
 * Posts notifications that may belong to a group and keeps one summary notification per group key,
 * with the summary's id taken from the key's hashCode. addGroupedNotification posts the child and
 * then posts the summary again. removeGroupedNotification cancels a child, then
 * onNotificationRemoved cancels the summary once no other active notification in the group
 * remains. clearNotifications cancels a whole group, and clearAllNotificationsForAllAccounts
 * cancels all of the app's notifications. When NotificationManager is unavailable, no call posts
 * or cancels anything.
 */
package shortwave.android.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import shortwave.android.R

object NotificationManagerHelper {
    /**
     * Returns null when the Intent has no such extra.
     */
    fun getGroupKey(intent: Intent): String? {
        return intent.getStringExtra("sw_notif_group_key")
    }

    /**
     * The same key always maps to the same id, so the summary can be found and replaced later
     * without storing its id.
     */
    private fun getSummaryNotificationId(groupKey: String): Int {
        return groupKey.hashCode()
    }

    fun addGroupedNotification(
        context: Context,
        notificationId: Int,
        notif: Notification,
        groupKey: String?,
        summaryClicked: PendingIntent,
    ) {
        val notifManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        notifManager?.notify(notificationId, notif)

        // Only create a summary if it should be grouped
        if (groupKey == null) return
        val summaryNotif =
                NotificationCompat.Builder(context, context.getString(R.string.message_notif_channel_id))
                        .setContentTitle("New messages")
                        .setSmallIcon(R.drawable.ic_shortwave_notif_icon)
                        .setContentIntent(summaryClicked)
                        .setGroup(groupKey)
                        .setGroupSummary(true)
                        .build()
        // Posting again under the same id updates the existing summary instead of adding a second
        // one.
        notifManager?.notify(getSummaryNotificationId(groupKey), summaryNotif)
    }

    fun onNotificationRemoved(context: Context, groupKey: String) {
        val notifManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?: return

        val summaryId = getSummaryNotificationId(groupKey)
        // Counts the group's active notifications other than its summary. For example, if two
        // children are shown and one is removed, the count is 1 and the summary stays.
        val totalNotifs =
                notifManager.activeNotifications.count { status ->
                    status.notification.group == groupKey && status.id != summaryId
                }

        if (totalNotifs > 0) return

        notifManager.cancel(summaryId)
    }

    fun removeGroupedNotification(
        context: Context,
        notificationId: Int,
        groupKey: String?,
    ) {
        ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.cancel(notificationId)
        if (groupKey != null) {
            onNotificationRemoved(context, groupKey)
        }
    }

    fun clearNotifications(context: Context, groupKey: String) {
        val notifManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?: return

        notifManager.activeNotifications.forEach { status ->
            if (status.notification.group == groupKey) {
                // The summary carries the same group, so it is cancelled here along with the
                // children.
                notifManager.cancel(status.id)
            }
        }
    }

    fun clearAllNotificationsForAllAccounts(context: Context) {
        // Cancels every notification this app posted, whatever its group.
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancelAll()
    }
}
