/*
 * Polls three content endpoints and posts a local notification when one has changed since the last
 * poll. doWork stops unless notifAll is on, then runs checkEndpoint for each category.
 * checkEndpoint hashes the fetched body and compares the hex digest with the one stored under
 * signature_<key> in a separate preferences file. A category's first successful fetch only records
 * a baseline and never notifies.
 */
package com.zalbenex.zalbenex.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.R
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class ContentUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("zalbenex", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("notifAll", false)
        if (!enabled) return Result.success()

        checkEndpoint(
            key = "education",
            enabled = prefs.getBoolean("notifEducation", true),
            url = "https://content.example/api/education",
            title = "새로운 교육자료",
            body = "교육자료가 새로 등록되거나 업데이트되었어요.",
            notificationId = 7201
        )
        checkEndpoint(
            key = "notice",
            enabled = prefs.getBoolean("notifNotice", true),
            url = "https://content.example/api/board?section=notice",
            title = "새로운 공지사항",
            body = "새로운 공지사항이 등록되었어요.",
            notificationId = 7202
        )
        checkEndpoint(
            key = "schedule",
            enabled = prefs.getBoolean("notifSchedule", true),
            url = "https://content.example/api/board?section=education_schedule",
            title = "새로운 교육일정",
            body = "새로운 교육일정이 추가되었어요.",
            notificationId = 7203
        )

        return Result.success()
    }

    private fun checkEndpoint(
        key: String,
        enabled: Boolean,
        url: String,
        title: String,
        body: String,
        notificationId: Int
    ) {
        // Any failure, such as a timeout, a non-2xx status or a read error, yields null and
        // returns before the stored digest is touched. An outage therefore neither resets the
        // baseline nor triggers an alert.
        val currentSignature = runCatching { sha256(fetch(url)) }.getOrNull() ?: return
        val contentPrefs = applicationContext.getSharedPreferences("zalbenex_content_update_state", Context.MODE_PRIVATE)
        val previousSignature = contentPrefs.getString("signature_$key", null)
        // The digest is saved even while the category is disabled. Re-enabling it then compares
        // against current content instead of alerting for changes made while it was off.
        contentPrefs.edit().putString("signature_$key", currentSignature).apply()

        // A null previous value marks the first check, so only a real change between two
        // successful fetches, with the category on, notifies.
        if (previousSignature != null && previousSignature != currentSignature && enabled) {
            showNotification(title, body, notificationId)
        }
    }

    private fun fetch(address: String): String {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            // Reading responseCode performs the request. Any status outside 200–299 throws, so
            // runCatching in checkEndpoint discards the result.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, and negative bytes format unsigned: 0x0F
        // gives "0f" and -1 gives "ff". A digest is therefore 64 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun showNotification(title: String, body: String, notificationId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // On Android 13 and later, a missing permission drops the alert silently. The new
            // digest is already stored, so that change is not reported again.
            if (!granted) return
        }

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "교육자료·게시판 새 소식",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "새로운 교육자료, 공지사항, 교육일정이 확인되면 알려드립니다."
        }
        // The channel is created before every post so it exists. Re-creating an existing channel
        // keeps the settings the user chose.
        manager.createNotificationChannel(channel)

        val openIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Reusing the per-category id (7201–7203) replaces that category's earlier alert instead
        // of stacking a new one.
        NotificationManagerCompat.from(applicationContext).notify(notificationId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "zalbenex_content_updates"
    }
}
