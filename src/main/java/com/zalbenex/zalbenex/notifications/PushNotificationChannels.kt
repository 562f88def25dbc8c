/*
 * Registers the high-importance channel for incoming push notifications, separate from the
 * default-importance channel the polling worker uses.
 */
package com.zalbenex.zalbenex.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PushNotificationChannels {
    const val REMOTE_CHANNEL_ID = "zalbenex_remote_updates"

    fun ensure(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            REMOTE_CHANNEL_ID,
            "교육자료·게시판 알림",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "교육자료, 공지사항, 교육일정의 실시간 푸시 알림"
        }
        // Repeat calls create no duplicate channel, so callers invoke this before every post.
        manager.createNotificationChannel(channel)
    }
}
