package com.zalbenex.zalbenex.notifications

import android.content.Context
import com.zalbenex.zalbenex.data.CareTask

object TodayTaskNotificationScheduler {
    fun reschedule(context: Context, tasks: List<CareTask>, enabled: Boolean, hour: Int, minute: Int) {
    }
}
