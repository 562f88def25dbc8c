/*
 * Covers the notification paths with Robolectric: the daily reminder alarm that MainActivity
 * schedules from the "zalbenex" preferences, the unique WorkManager jobs switched by notifAll,
 * ContentUpdateWorker's change detection, and the messaging service's message and token handling.
 * Each test writes preferences first, then starts the activity or calls the component directly,
 * and reads alarms and posted notifications back through Robolectric shadows. setUp must run
 * first, because it grants the notification permission and installs the test WorkManager before
 * anything tries to enqueue work or post.
 */
package com.zalbenex.zalbenex.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.zalbenex.zalbenex.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Every access returns a new Editor, so each chain has to end in commit for the next component
     * to see the values.
     */
    private val prefs get() = app.getSharedPreferences("zalbenex", 0).edit()
    /**
     * Read fresh from the shadow NotificationManager on each access, so its size counts every
     * notification posted so far in the test.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The test WorkManager has to be in place before MainActivity or the worker call
        // WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun todayReminderAlarmPostsUndoneCountAndIsCancelledWhenOff() {
        // Two minutes ahead with seconds and nanos set to zero, so the stored hour and minute map
        // back exactly to millis and that moment is still in the future when the alarm is
        // scheduled.
        val at = ZonedDateTime.now().plusMinutes(2).withSecond(0).withNano(0)
        val millis = at.toInstant().toEpochMilli()
        // $millis is filled in when the string is built; the three %s slots (id, title, done) are
        // filled later by format, which gives one pending task "a" and one finished task "b".
        val task = """{"id":"%s","recipientId":"r","recipientName":"김","type":"BRUSHING","title":"%s","date":$millis,"done":%s}"""
        prefs.putBoolean("notifAll", true).putInt("notifTodayHour", at.hour).putInt("notifTodayMinute", at.minute)
            .putString("careData", """{"tasks":[${task.format("a", "양치", false)},${task.format("b", "틀니", true)}]}""").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() also checks that exactly one alarm was scheduled.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(millis, alarm.triggerAtTime)
        // Passes the PendingIntent's saved intent to the receiver, just as the alarm firing would.
        TodayTaskNotificationReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val extras = posted.single().extras
        // Only task "a" is unfinished, so the title shows a count of 1 and the text lists only its
        // title "양치".
        assertEquals("오늘 남은 돌봄 일정 1건 양치", "${extras.getCharSequence(Notification.EXTRA_TITLE)} ${extras.getCharSequence(Notification.EXTRA_TEXT)}")

        // notifAll stays on; turning off only notifToday is enough for the next activity start to
        // remove the alarm.
        prefs.putBoolean("notifToday", false).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun notifAllSwitchEnqueuesAndCancelsContentWorkUnderBothNames() {
        // Each pass changes notifAll and starts a new activity; both unique works must then be in
        // the state paired with that value.
        for ((on, state) in listOf(true to WorkInfo.State.ENQUEUED, false to WorkInfo.State.CANCELLED)) {
            prefs.putBoolean("notifAll", on).commit()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Each name must have exactly one WorkInfo, or single() fails.
            for (name in listOf("zalbenex_content_updates", "zalbenex_content_updates_now")) {
                assertEquals(state, WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().state)
            }
        }
    }

    /** Any https URL is served locally: a System property named after the host holds the body, else 404. */
    @Test
    fun contentWorkerKeepsBaselineThroughFailuresAndNotifiesOnChange() {
        // The JVM allows the URL handler factory to be set only once and throws an Error on a
        // second call; runCatching swallows that Error, so later runs in the same JVM keep the
        // first handler.
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = object : HttpURLConnection(u) {
                        override fun connect() {}
                        override fun disconnect() {}
                        override fun usingProxy() = false
                        // If the host's System property is missing the response is 404, otherwise
                        // 200 with the property as the body.
                        override fun getResponseCode() = if (System.getProperty(u.host) == null) 404 else 200
                        override fun getInputStream() = System.getProperty(u.host).byteInputStream()
                    }
                }
            }
        }
        prefs.putBoolean("notifAll", true).commit()
        val worker = TestListenableWorkerBuilder<ContentUpdateWorker>(app).build()
        // Counts are cumulative, traced: "a" sets the baseline and posts nothing; the 404 fails
        // without changing the baseline; "a" again matches it; "b" differs, and only then does the
        // total reach 3.
        val counts = listOf("a", null, "a", "b").map { body ->
            if (body == null) System.clearProperty("content.example") else System.setProperty("content.example", body)
            // The same worker instance runs all four times, synchronously on the test thread.
            worker.doWork()
            posted.size
        }
        // The property is cleared so requests to that host fall back to 404 afterwards.
        System.clearProperty("content.example")
        assertEquals(listOf(0, 0, 0, 3), counts)
    }

    @Test
    fun pushShowsNoticeOnlyWhileNotifAllOnDropsGeneralAndStoresToken() {
        val service = Robolectric.setupService(ZalbeNexFirebaseMessagingService::class.java)
        val notice = RemoteMessage(bundleOf("from" to "/topics/zalbenex_notice"))
        // notifAll has not been set yet at this point, so this notice must not be posted.
        service.onMessageReceived(notice)
        prefs.putBoolean("notifAll", true).commit()
        // A message typed "general" is dropped even with notifAll on, so the count is still zero.
        service.onMessageReceived(RemoteMessage(bundleOf("from" to "/topics/zalbenex_notice", "type" to "general")))
        assertEquals(0, posted.size)
        service.onMessageReceived(notice)
        assertEquals("공지사항", shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8102).extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(1, posted.size)

        // The token is stored under "token" in a separate "zalbenex_fcm" preferences file.
        service.onNewToken("token-1")
        assertEquals("token-1", app.getSharedPreferences("zalbenex_fcm", 0).getString("token", null))
    }
}
