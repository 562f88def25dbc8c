/*
 * Hosts the Compose UI in one activity. On creation it sets up notification channels, syncs push
 * topics from saved preferences, and builds one AppState from the application context for the
 * themed root composable. On each resume it refreshes that state's notification schedules.
 */
package com.zalbenex.zalbenex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.notifications.FcmTopicManager
import com.zalbenex.zalbenex.notifications.PushNotificationChannels
import com.zalbenex.zalbenex.ui.ZalbeNexApp
import com.zalbenex.zalbenex.ui.theme.ZalbeNexTheme

class MainActivity : FragmentActivity() {
    private lateinit var appState: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PushNotificationChannels.ensure(applicationContext)
        FcmTopicManager.syncFromPreferences(applicationContext)
        appState = AppState(applicationContext)
        setContent {
            ZalbeNexTheme {
                ZalbeNexApp(appState)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check stops a resume from reading appState before onCreate has
        // assigned it.
        if (::appState.isInitialized) appState.refreshNotificationSchedules()
    }
}
