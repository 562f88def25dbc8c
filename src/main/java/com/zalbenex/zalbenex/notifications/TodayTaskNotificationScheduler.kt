package com.zalbenex.zalbenex.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.R
import com.zalbenex.zalbenex.data.CareTask
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Keeps one inexact alarm at the next hour:minute (today if still ahead, else tomorrow). Its
 * extras hold the count and titles of that day's tasks that are not done, taken now; with the
 * reminder off or no such task, the alarm is cancelled.
 */
object TodayTaskNotificationScheduler {
    const val EXTRA_COUNT = "count"
    const val EXTRA_TITLES = "titles"

    fun reschedule(context: Context, tasks: List<CareTask>, enabled: Boolean, hour: Int, minute: Int) {
        val appContext = context.applicationContext
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        var fireAt = now.toLocalDate().atTime(hour, minute).atZone(zone)
        if (!fireAt.isAfter(now)) fireAt = now.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone)
        val titles = tasks
            .filter { !it.isDone && Instant.ofEpochMilli(it.dateMillis).atZone(zone).toLocalDate() == fireAt.toLocalDate() }
            .map { it.title }
        val intent = Intent(appContext, TodayTaskNotificationReceiver::class.java)
            .putExtra(EXTRA_COUNT, titles.size)
            .putStringArrayListExtra(EXTRA_TITLES, ArrayList(titles))
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            TodayTaskNotificationReceiver.NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (!enabled || titles.isEmpty()) {
            alarmManager.cancel(pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt.toInstant().toEpochMilli(), pendingIntent)
        }
    }
}

class TodayTaskNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "오늘의 돌봄 일정",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "정한 시간에 그날 남은 돌봄 일정을 알려드립니다."
        }
        manager.createNotificationChannel(channel)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val count = intent.getIntExtra(TodayTaskNotificationScheduler.EXTRA_COUNT, 0)
        val body = intent.getStringArrayListExtra(TodayTaskNotificationScheduler.EXTRA_TITLES).orEmpty().joinToString(", ")
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("오늘 남은 돌봄 일정 ${count}건")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 7301
        private const val CHANNEL_ID = "zalbenex_today_tasks"
    }
}
