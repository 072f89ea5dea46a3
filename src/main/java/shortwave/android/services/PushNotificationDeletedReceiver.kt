package shortwave.android.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The delete intent of each push notification: once the last notification of a group is gone, its
 * summary goes too.
 */
class PushNotificationDeletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val groupKey = NotificationManagerHelper.getGroupKey(intent) ?: return
        NotificationManagerHelper.onNotificationRemoved(context, groupKey)
    }
}
