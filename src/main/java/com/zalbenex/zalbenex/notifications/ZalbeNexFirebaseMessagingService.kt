/*
 * Receives Firebase push messages and turns allowed ones into notifications. onMessageReceived
 * classifies each message through resolveType and drops anything outside the four known types or
 * switched off in preferences. It takes the title and body from the notification payload, then the
 * data payload, then per-type defaults, and posts on the remote channel. A new token is stored and
 * triggers a topic re-sync from preferences.
 */
package com.zalbenex.zalbenex.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.R

class ZalbeNexFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("zalbenex_fcm", MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .apply()
        FcmTopicManager.syncFromPreferences(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val type = resolveType(message)
        // "general", which resolveType returns for unrecognised senders, is not in this set, so
        // such messages stop here.
        if (type !in setOf("education", "notice", "schedule", "education_schedule")) return
        if (!isEnabled(type)) return

        val title = message.notification?.title
            ?: message.data["title"]
            ?: defaultTitle(type)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: defaultBody(type)

        showNotification(type, title, body)
    }

    private fun resolveType(message: RemoteMessage): String {
        val explicit = message.data["type"] ?: message.data["category"]
        // An explicit type wins over the sender and is lowercased, so a data type of "Notice"
        // matches "notice". A blank value falls through to the sender check.
        if (!explicit.isNullOrBlank()) return explicit.lowercase()

        // Topic messages carry a sender such as "/topics/zalbenex_notice", so the suffix
        // identifies which topic it came from.
        val from = message.from.orEmpty()
        return when {
            from.endsWith("/zalbenex_education") -> "education"
            from.endsWith("/zalbenex_notice") -> "notice"
            from.endsWith("/zalbenex_schedule") -> "schedule"
            else -> "general"
        }
    }

    private fun isEnabled(type: String): Boolean {
        val prefs = getSharedPreferences("zalbenex", MODE_PRIVATE)
        // With notifAll off, nothing is shown, whatever the per-type toggles say.
        if (!prefs.getBoolean("notifAll", false)) return false
        return when (type) {
            "education" -> prefs.getBoolean("notifEducation", true)
            "notice" -> prefs.getBoolean("notifNotice", true)
            "schedule", "education_schedule" -> prefs.getBoolean("notifSchedule", true)
            else -> true
        }
    }

    private fun defaultTitle(type: String): String = when (type) {
        "education" -> "교육자료"
        "notice" -> "공지사항"
        "schedule", "education_schedule" -> "교육일정"
        else -> "노인돌봄e"
    }

    private fun defaultBody(type: String): String = when (type) {
        "education" -> "새로운 교육자료가 등록되었어요."
        "notice" -> "새로운 공지사항이 등록되었어요."
        "schedule", "education_schedule" -> "새로운 교육일정이 추가되었어요."
        else -> "새로운 내용이 등록되었어요."
    }

    private fun showNotification(type: String, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        PushNotificationChannels.ensure(this)
        // A new push replaces the previous one of the same type. These ids differ from the
        // worker's 7201–7203, so push and polled alerts coexist.
        val notificationId = when (type) {
            "education" -> 8101
            "notice" -> 8102
            "schedule", "education_schedule" -> 8103
            else -> 8199
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // With FLAG_UPDATE_CURRENT and a per-type request code, a later push of the same type
            // replaces this extra while other types keep theirs.
            putExtra("push_type", type)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, PushNotificationChannels.REMOTE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }
}
