package com.zalbenex.zalbenex

import android.app.Application
import androidx.work.Configuration

/**
 * Hands WorkManager its configuration on demand, since AppState reaches WorkManager at start and
 * no startup provider initialises it before that.
 */
class ZalbeNexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
