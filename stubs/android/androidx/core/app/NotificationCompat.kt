// Stand-in for androidx.core's NotificationCompat (no registry here serves androidx): the Builder
// calls and constants the app uses, handed on to android.app.Notification.Builder.
@file:Suppress("DEPRECATION")
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val CATEGORY_CALL = Notification.CATEGORY_CALL

    class Builder(context: Context, channelId: String) {
        /**
         * Unlike androidx, which chooses how to build by API level, this always uses the
         * two-argument Notification.Builder constructor, which exists only from API 26.
         */
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) = apply { b.setFullScreenIntent(intent, highPriority) }
        fun build(): Notification = b.build()
    }
}
