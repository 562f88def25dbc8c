/*
 * Keeps background content polling in step with the master notification switch. When it is on, a
 * six-hourly network-bound run of ContentUpdateWorker is queued along with one immediate run; when
 * it is off, both are cancelled by their unique names.
 */
package com.zalbenex.zalbenex.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ContentUpdateWorkScheduler {
    /**
     * sync cancels by this same name, so renaming it would orphan work already queued under the
     * old one.
     */
    private const val WORK_NAME = "zalbenex_content_updates"
    private const val IMMEDIATE_WORK_NAME = "zalbenex_content_updates_now"

    // When enabled, queues the periodic check (keeping one already queued) and one run now, both
    // on a network; otherwise cancels any pending content update work.
    fun sync(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val wm = WorkManager.getInstance(appContext)
        if (enabled) {
            val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // KEEP means repeated sync calls leave an existing schedule untouched instead of
            // restarting its six-hour interval.
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ContentUpdateWorker>(6, TimeUnit.HOURS).setConstraints(network).build())
            wm.enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ContentUpdateWorker>().setConstraints(network).build())
            return
        }
        wm.cancelUniqueWork(WORK_NAME)
        wm.cancelUniqueWork(IMMEDIATE_WORK_NAME)
    }
}
