package com.zalbenex.zalbenex.notifications

import android.content.Context
import androidx.work.WorkManager

object ContentUpdateWorkScheduler {
    private const val WORK_NAME = "zalbenex_content_updates"
    private const val IMMEDIATE_WORK_NAME = "zalbenex_content_updates_now"

    // Cancels any pending content update work; nothing is rescheduled regardless of `enabled`.
    fun sync(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val wm = WorkManager.getInstance(appContext)
        wm.cancelUniqueWork(WORK_NAME)
        // Both unique names must be cancelled, since work queued under either name would otherwise
        // still run.
        wm.cancelUniqueWork(IMMEDIATE_WORK_NAME)
    }
}
