/*
 * Mirrors the notification preferences onto Firebase Cloud Messaging topics. A category's topic is
 * subscribed only when both the master switch and that category's toggle are on, and it is
 * unsubscribed otherwise. Nothing happens when no Firebase app can be obtained.
 */
package com.zalbenex.zalbenex.notifications

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object FcmTopicManager {
    const val TOPIC_EDUCATION = "zalbenex_education"
    const val TOPIC_NOTICE = "zalbenex_notice"
    const val TOPIC_SCHEDULE = "zalbenex_schedule"

    fun isConfigured(context: Context): Boolean {
        return runCatching {
            // Uses an already registered app, otherwise tries to initialise one from resources.
            // Any exception counts as not configured.
            FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
        }.getOrDefault(false)
    }

    fun sync(
        context: Context,
        allEnabled: Boolean,
        educationEnabled: Boolean,
        noticeEnabled: Boolean,
        scheduleEnabled: Boolean
    ) {
        if (!isConfigured(context)) return
        val messaging = FirebaseMessaging.getInstance()
        // Tying auto-init to the master switch stops automatic token generation while
        // notifications are off.
        messaging.isAutoInitEnabled = allEnabled

        if (allEnabled) {
            messaging.token.addOnSuccessListener { token ->
                Log.d("ZalbeNex_FCM", "registrationToken received")
            }
        }

        syncTopic(messaging, TOPIC_EDUCATION, allEnabled && educationEnabled)
        syncTopic(messaging, TOPIC_NOTICE, allEnabled && noticeEnabled)
        syncTopic(messaging, TOPIC_SCHEDULE, allEnabled && scheduleEnabled)
    }

    fun syncFromPreferences(context: Context) {
        val prefs = context.getSharedPreferences("zalbenex", Context.MODE_PRIVATE)
        // These defaults match the worker and the messaging service: master off, each category on.
        // A fresh install therefore subscribes to nothing.
        sync(
            context = context,
            allEnabled = prefs.getBoolean("notifAll", false),
            educationEnabled = prefs.getBoolean("notifEducation", true),
            noticeEnabled = prefs.getBoolean("notifNotice", true),
            scheduleEnabled = prefs.getBoolean("notifSchedule", true)
        )
    }

    private fun syncTopic(messaging: FirebaseMessaging, topic: String, enabled: Boolean) {
        if (enabled) messaging.subscribeToTopic(topic)
        else messaging.unsubscribeFromTopic(topic)
    }
}
