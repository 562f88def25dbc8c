/*
 * Keeps an observable in-memory model of care recipients, their scheduled tasks and their
 * completion records, along with user settings, and writes every change back to shared
 * preferences. Each care-data mutation edits the Compose lists and then calls save. save
 * serializes the care data and then calls savePrefsOnly, which writes the settings and re-runs the
 * today-task and content-update schedulers, so any data or setting change also reschedules
 * notifications. Construction loads the stored data before the first scheduling. The class also
 * derives per-recipient advice: a protocol suggestion built from recent records and tasks, and a
 * scored priority list across all recipients.
 */
package com.zalbenex.zalbenex.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalbenex.zalbenex.notifications.ContentUpdateWorkScheduler
import com.zalbenex.zalbenex.notifications.FcmTopicManager
import com.zalbenex.zalbenex.notifications.TodayTaskNotificationScheduler
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the care data and settings as Compose state and persists both to the private "zalbenex"
 * preferences. Recipients, tasks and records are saved together as one JSON string under
 * "careData", and each setting has its own key.
 */
class AppState(private val context: Context) {
    /**
     * Every key read by the property initializers and by load lives in this single private-mode
     * file, and the writers update the same file.
     */
    private val prefs = context.getSharedPreferences("zalbenex", Context.MODE_PRIVATE)
    /**
     * The three care lists are snapshot-state lists, so composables reading them recompose on
     * change. tasks is kept in ascending dateMillis order after add, update and load. records is
     * sorted newest first only by load, because saveRecord appends at the end; recordsFor sorts on
     * its own.
     */
    val recipients = mutableStateListOf<CareRecipient>()
    val tasks = mutableStateListOf<CareTask>()
    val records = mutableStateListOf<CareRecord>()
    /**
     * Bookmarks are persisted as a string set, so their order is not kept across restarts.
     * toggleBookmark never inserts a duplicate.
     */
    val bookmarks = mutableStateListOf<String>()
    /**
     * The last opened education item and page are filled in by load rather than here, and are
     * written back by savePrefsOnly.
     */
    var lastEducationId by mutableStateOf<String?>(null)
    var lastEducationPage by mutableStateOf(0)
    /**
     * These are pending navigation targets that are never persisted. Each one is cleared by its
     * consume method so the request is handled once.
     */
    var requestedRecipientId by mutableStateOf<String?>(null)
    var requestedEducationCardId by mutableStateOf<String?>(null)
    var requestedEducationTopicId by mutableStateOf<String?>(null)
    /**
     * The onboarding flag uses the versioned key "hasSeenOnboardingV11", and savePrefsOnly writes
     * the same key.
     */
    var hasSeenOnboarding by mutableStateOf(prefs.getBoolean("hasSeenOnboardingV11", false))

    /**
     * Settings are read straight from prefs at construction with these defaults. The master
     * notification switch starts off, and today notifications start on at 07:00.
     */
    var textScale by mutableStateOf(prefs.getFloat("textScale", 1.0f))
    var allNotifications by mutableStateOf(prefs.getBoolean("notifAll", false))
    var todayNotifications by mutableStateOf(prefs.getBoolean("notifToday", true))
    var todayNotificationHour by mutableStateOf(prefs.getInt("notifTodayHour", 7))
    var todayNotificationMinute by mutableStateOf(prefs.getInt("notifTodayMinute", 0))
    var educationNotifications by mutableStateOf(prefs.getBoolean("notifEducation", true))
    var noticeNotifications by mutableStateOf(prefs.getBoolean("notifNotice", true))
    var scheduleNotifications by mutableStateOf(prefs.getBoolean("notifSchedule", true))
    /**
     * These are the three lock modes. Each use*Lock method clears the other two flags, so those
     * methods leave at most one mode set.
     */
    var appLockEnabled by mutableStateOf(prefs.getBoolean("appLock", false))
    var biometricEnabled by mutableStateOf(prefs.getBoolean("biometricEnabled", false))
    /**
     * The elvis fallback turns a null from getString into an empty string, so pin and patternCode
     * are never null.
     */
    var pin by mutableStateOf(prefs.getString("pin", "") ?: "")
    var patternEnabled by mutableStateOf(prefs.getBoolean("patternEnabled", false))
    var patternCode by mutableStateOf(prefs.getString("patternCode", "") ?: "")

    /**
     * The property initializers run before this block, so prefs already exists. load then fills
     * the lists, and only after that do the schedulers run. Scheduling earlier would pass an empty
     * task list.
     */
    init {
        load()
        rescheduleTodayNotifications()
        syncContentUpdateNotifications()
    }

    /**
     * A blank nickname returns null and saves nothing. The other text fields are trimmed, and
     * createdAt is not passed here.
     */
    fun addRecipient(nickname: String, room: String, memo: String, denture: Boolean): CareRecipient? {
        if (nickname.isBlank()) return null
        val item = CareRecipient(
            id = UUID.randomUUID().toString(),
            nickname = nickname.trim(),
            room = room.trim(),
            memo = memo.trim(),
            needsDentureCare = denture
        )
        recipients.add(item)
        save()
        return item
    }

    /**
     * An unknown id is a no-op. The recipientName copies held on tasks and records are refreshed
     * to the new displayName so those lists do not show a stale name.
     */
    fun updateRecipient(item: CareRecipient) {
        val index = recipients.indexOfFirst { it.id == item.id }
        if (index < 0) return
        recipients[index] = item
        tasks.indices.forEach { i -> if (tasks[i].recipientId == item.id) tasks[i] = tasks[i].copy(recipientName = item.displayName) }
        records.indices.forEach { i -> if (records[i].recipientId == item.id) records[i] = records[i].copy(recipientName = item.displayName) }
        save()
    }

    /**
     * Deletion cascades to the recipient's tasks and to any record that points at the recipient or
     * at one of those tasks. taskIds is collected before the tasks are removed, because those ids
     * are gone afterwards. An unknown id still triggers save.
     */
    fun deleteRecipient(id: String) {
        recipients.removeAll { it.id == id }
        val taskIds = tasks.filter { it.recipientId == id }.map { it.id }.toSet()
        tasks.removeAll { it.recipientId == id }
        records.removeAll { it.recipientId == id || it.taskId in taskIds }
        save()
    }

    /**
     * One request is expanded into one task per occurrence. Types are deduplicated in input order,
     * and an empty list becomes BRUSHING. A one-off task gets exactly dateMillis and no seriesId.
     * Repeats share a new seriesId and scan 91 calendar days, from the start date through start
     * plus 90 inclusive.
     */
    fun addTasks(recipient: CareRecipient, types: List<CareTaskType>, title: String, dateMillis: Long, note: String, repeat: RepeatOption, weekdays: Set<DayOfWeek>) {
        val normalizedTypes = types.distinct().ifEmpty { listOf(CareTaskType.BRUSHING) }
        val base = Instant.ofEpochMilli(dateMillis).atZone(ZoneId.systemDefault())
        val seriesId = if (repeat == RepeatOption.NONE) null else UUID.randomUUID().toString()
        val dates = mutableListOf<Long>()
        if (repeat == RepeatOption.NONE) {
            dates.add(dateMillis)
        } else {
            val startDate = base.toLocalDate()
            // Example: a WEEKLY task starting on a Wednesday at 09:30 matches days 0, 7 and so on
            // up to day 84. That gives 13 Wednesday occurrences at 09:30.
            val endDate = startDate.plusDays(90)
            var d = startDate
            // If the start day does not match the pattern, for example WEEKDAYS starting on a
            // Saturday, the first task falls on the next matching day. CUSTOM with an empty
            // weekday set produces no tasks, but the method still saves.
            while (!d.isAfter(endDate)) {
                val matches = when (repeat) {
                    RepeatOption.NONE -> false
                    RepeatOption.DAILY -> true
                    RepeatOption.WEEKDAYS -> d.dayOfWeek in setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY)
                    RepeatOption.WEEKLY -> d.dayOfWeek == base.dayOfWeek
                    RepeatOption.CUSTOM -> weekdays.contains(d.dayOfWeek)
                }
                if (matches) {
                    // Only the hour and minute of the base are reused, so seconds are dropped. If
                    // dateMillis is 09:30:20, the start day's 09:30:00 is earlier and is skipped
                    // by the check below.
                    val millis = d.atTime(base.hour, base.minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    if (millis >= dateMillis) dates.add(millis)
                }
                d = d.plusDays(1)
            }
        }
        // When the title is blank it defaults to the type labels joined with " · ".
        val generatedTitle = normalizedTypes.joinToString(" · ") { it.label }
        val finalTitle = title.trim().ifBlank { generatedTitle }
        dates.forEach { millis ->
            tasks.add(CareTask(UUID.randomUUID().toString(), seriesId, recipient.id, recipient.displayName, normalizedTypes.first(), normalizedTypes, finalTitle, millis, note.trim()))
        }
        // The list is re-sorted so tasks stay in chronological order, matching the order load
        // produces.
        if (tasks.size > 1) {
            tasks.sortBy { it.dateMillis }
        }
        save()
    }

    fun addTasks(recipient: CareRecipient, type: CareTaskType, title: String, dateMillis: Long, note: String,repeat: RepeatOption, weekdays: Set<DayOfWeek>) {
        addTasks(recipient, listOf(type), title, dateMillis, note, repeat, weekdays)
    }

    /**
     * An unknown id is a no-op. type and types are rebuilt from task.careTypes, and a blank title
     * is replaced with generatedTitle. The list is re-sorted because the date may have changed.
     */
    fun updateTask(task: CareTask) {
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index < 0) return
        val updated = task.copy(type = task.careTypes.first(), types = task.careTypes, title = task.title.ifBlank { task.generatedTitle })
        tasks[index] = updated
        if (tasks.size > 1) {
            tasks.sortBy { it.dateMillis }
        }
        // Only the first matching record is synced. saveRecord keeps at most one record per task,
        // and that record's name and title copies follow the edited task.
        val recordIndex = records.indexOfFirst { it.taskId == task.id }
        if (recordIndex >= 0) {
            records[recordIndex] = records[recordIndex].copy(recipientId = updated.recipientId, recipientName = updated.recipientName, taskTitle = updated.title)
        }
        save()
    }

    /**
     * Removes the task together with its record, so no record is left pointing at a missing task.
     */
    fun deleteTask(id: String) {
        tasks.removeAll { it.id == id }
        records.removeAll { it.taskId == id }
        save()
    }

    /**
     * Only the passed task's id is used, and the stored copy is the one updated. Marking a task
     * not done discards its record. Marking it done does not create one; saveRecord does that.
     */
    fun setTaskDone(task: CareTask, isDone: Boolean) {
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index < 0) return
        tasks[index] = tasks[index].copy(isDone = isDone)
        if (!isDone) {
            records.removeAll { it.taskId == task.id }
        }
        save()
    }

    fun undoTaskCompletion(task: CareTask) {
        setTaskDone(task, false)
    }

    /**
     * Upserts the task's single record. An existing record keeps its id and performedAt, so
     * editing a record does not move the time it was performed.
     */
    fun saveRecord(task: CareTask, issues: List<CareIssue>, moods: List<CareMood>, cooperations: List<CareCooperation>, memo: String) {
        val existing = records.firstOrNull { it.taskId == task.id }

        // Duplicate issues are dropped, and NONE is dropped when anything else is chosen. REFUSAL
        // from the caller is always removed and is re-added only when cooperations include
        // UNCOOPERATIVE, which also drops NONE. Example: issues [NONE, REFUSAL] with UNCOOPERATIVE
        // gives [REFUSAL]. Issues [REFUSAL] with no cooperations gives [].
        val normalizedIssues = issues.distinct().toMutableList()
        if (normalizedIssues.size > 1 && normalizedIssues.contains(CareIssue.NONE)) {
            normalizedIssues.remove(CareIssue.NONE)
        }
        normalizedIssues.remove(CareIssue.REFUSAL)

        if (cooperations.contains(CareCooperation.UNCOOPERATIVE)) {
            normalizedIssues.remove(CareIssue.NONE)
            if (!normalizedIssues.contains(CareIssue.REFUSAL)) {
                normalizedIssues.add(CareIssue.REFUSAL)
            }
        }

        records.removeAll { it.taskId == task.id }
        records.add(CareRecord(
            id = existing?.id ?: UUID.randomUUID().toString(),
            taskId = task.id,
            recipientId = task.recipientId,
            recipientName = task.recipientName,
            taskTitle = task.title,
            performedAt = existing?.performedAt ?: System.currentTimeMillis(),
            issues = CareIssue.entries.filter { normalizedIssues.contains(it) },
            moods = CareMood.entries.filter { moods.contains(it) },
            cooperations = CareCooperation.entries.filter { cooperations.contains(it) },
            memo = memo.trim()
        ))
        // Saving a record always marks its task done, which keeps isDone in step with whether a
        // record exists.
        val i = tasks.indexOfFirst { it.id == task.id }
        if (i >= 0) tasks[i] = tasks[i].copy(isDone = true)
        save()
    }

    /**
     * Deleting a record reopens its task.
     */
    fun deleteRecord(record: CareRecord) {
        records.removeAll { it.id == record.id }
        val i = tasks.indexOfFirst { it.id == record.taskId }
        if (i >= 0) tasks[i] = tasks[i].copy(isDone = false)
        save()
    }

    fun recordFor(taskId: String) = records.firstOrNull { it.taskId == taskId }
    /**
     * Compares each task's local date in the system zone, so a task at 23:30 belongs to that day
     * and not the next.
     */
    fun tasksOn(date: LocalDate) = tasks.filter { Instant.ofEpochMilli(it.dateMillis).atZone(ZoneId.systemDefault()).toLocalDate() == date }.sortedBy { it.dateMillis }
    /**
     * Returns newest first, and protocolSuggestion and getCarePriorityItems depend on that order:
     * firstOrNull is the latest record and take(3) the three latest.
     */
    fun recordsFor(recipientId: String) = records.filter { it.recipientId == recipientId }.sortedByDescending { it.performedAt }

    /**
     * Goes through savePrefsOnly, so a bookmark toggle also reschedules notifications.
     */
    fun toggleBookmark(id: String) { if (bookmarks.contains(id)) bookmarks.remove(id) else bookmarks.add(id); savePrefsOnly() }
    /**
     * A negative page is clamped to 0.
     */
    fun markEducation(itemId: String, page: Int) { lastEducationId = itemId; lastEducationPage = page.coerceAtLeast(0); savePrefsOnly() }
    fun requestOpenRecipient(id: String) { requestedRecipientId = id }
    fun consumeRequestedRecipient(): String? { val id = requestedRecipientId; requestedRecipientId = null; return id }
    /**
     * Card and topic requests exclude each other: setting one clears the other, so only one
     * education target is pending at a time.
     */
    fun requestOpenEducationCard(id: String) { requestedEducationCardId = id; requestedEducationTopicId = null }
    fun consumeRequestedEducationCard(): String? { val id = requestedEducationCardId; requestedEducationCardId = null; return id }
    fun requestOpenEducationTopic(id: String) { requestedEducationTopicId = id; requestedEducationCardId = null }
    fun consumeRequestedEducationTopic(): String? { val id = requestedEducationTopicId; requestedEducationTopicId = null; return id }

    /**
     * appLockEnabled becomes true only for a PIN of exactly four characters. Any other length is
     * still stored, but the lock stays off.
     */
    fun usePinLock(newPin: String) {
        pin = newPin
        appLockEnabled = newPin.length == 4
        biometricEnabled = false
        patternEnabled = false
        savePrefsOnly()
    }

    /**
     * Clears the other lock flags but leaves the stored pin and patternCode in place.
     */
    fun useBiometricLock() {
        biometricEnabled = true
        appLockEnabled = false
        patternEnabled = false
        savePrefsOnly()
    }

    /**
     * The pattern lock turns on only when the code has at least four characters.
     */
    fun usePatternLock(code: String) {
        patternCode = code
        patternEnabled = code.length >= 4
        biometricEnabled = false
        appLockEnabled = false
        savePrefsOnly()
    }

    /**
     * Only the flags are cleared; the stored pin and pattern strings remain.
     */
    fun disableLocks() {
        appLockEnabled = false
        biometricEnabled = false
        patternEnabled = false
        savePrefsOnly()
    }

    fun markOnboardingSeen() {
        hasSeenOnboarding = true
        savePrefsOnly()
    }

    fun updateTextScale(v: Float) { textScale = v; savePrefsOnly() }
    fun updateTodayNotificationTime(hour: Int, minute: Int) {
        // Out-of-range input is clamped, so hour 25 becomes 23 and minute -5 becomes 0.
        todayNotificationHour = hour.coerceIn(0, 23)
        todayNotificationMinute = minute.coerceIn(0, 59)
        savePrefsOnly()
    }
    /**
     * The setting vars are public, so callers that assign them directly call this to persist them
     * and reschedule.
     */
    fun saveSettings() { savePrefsOnly() }

    /**
     * Re-runs both schedulers from the current state without writing anything.
     */
    fun refreshNotificationSchedules() {
        rescheduleTodayNotifications()
        syncContentUpdateNotifications()
    }
    /**
     * Clears care data only. Settings and bookmarks survive, because save rewrites them unchanged.
     */
    fun deleteAllCareData() { recipients.clear(); tasks.clear(); records.clear(); save() }

    /**
     * Builds the next-care advice for one recipient. All windows are measured from the current
     * time, and the reasons text is built in the same order the checks run.
     */
    fun protocolSuggestion(recipient: CareRecipient): CareProtocolSuggestion {
        val now = System.currentTimeMillis()
        val recentWindow = 14L * DAY_MS
        val recipientTasks = tasks
            .filter { it.recipientId == recipient.id }
            .sortedByDescending { it.dateMillis }
        // Past tasks are kept newest first. lastTask is the most recent task whose time has
        // arrived, whether or not it is done.
        val pastTasks = recipientTasks.filter { it.dateMillis <= now }
        val recipientRecordsDesc = recordsFor(recipient.id)
        // The three newest records are taken regardless of the 14-day window, and the three newest
        // past tasks are picked separately. The two lists need not refer to the same care
        // sessions.
        val recentThreeRecords = recipientRecordsDesc.take(3)
        val recentThreeTasks = pastTasks.take(3)
        // The window includes both ends, so records with a future performedAt are excluded.
        val recentFourteenDaysRecords = recipientRecordsDesc.filter { it.performedAt in (now - recentWindow)..now }

        fun recentIssueCount(issue: CareIssue) =
            recentFourteenDaysRecords.count { issue in it.issues }

        fun recentRecordCount(predicate: (CareRecord) -> Boolean) =
            recentFourteenDaysRecords.count(predicate)

        // A record counts once even if it is both uncooperative and marked REFUSAL.
        val uncooperativeCount = recentRecordCount {
            CareCooperation.UNCOOPERATIVE in it.cooperations || CareIssue.REFUSAL in it.issues
        }
        val partialCount = recentRecordCount {
            CareCooperation.PARTIAL in it.cooperations
        }
        val negativeMoodCount = recentRecordCount {
            it.moods.any { mood -> mood in setOf(CareMood.LOW, CareMood.DISTRESSED, CareMood.IRRITABLE) }
        }
        val recentThreeIncomplete = recentThreeTasks.count { !it.isDone }
        val dentureDiscomfort = recentIssueCount(CareIssue.DENTURE_DISCOMFORT)
        val oralDiscomfort = recentIssueCount(CareIssue.ORAL_DISCOMFORT)
        val bleeding = recentIssueCount(CareIssue.BLEEDING)
        val mouthSore = recentIssueCount(CareIssue.MOUTH_SORE)
        val swelling = recentIssueCount(CareIssue.SWELLING)
        val dryMouth = recentIssueCount(CareIssue.DRY_MOUTH)
        val heavyDebris = recentIssueCount(CareIssue.HEAVY_DEBRIS)
        val jawOpeningDiscomfort = recentIssueCount(CareIssue.JAW_OPENING_DISCOMFORT)
        // Stable means at least three past tasks exist, the newest three are all done, and none of
        // the newest three records shows refusal or discomfort. With no records at all, the
        // records part is true.
        val recentThreeStableCare = recentThreeTasks.size == 3 &&
            recentThreeTasks.all { it.isDone } &&
            recentThreeRecords.all {
                CareCooperation.UNCOOPERATIVE !in it.cooperations &&
                    CareIssue.REFUSAL !in it.issues &&
                    CareIssue.ORAL_DISCOMFORT !in it.issues &&
                    CareIssue.DENTURE_DISCOMFORT !in it.issues
            }
        val lastTask = pastTasks.firstOrNull()
        // Starts from the last task's types, or from BRUSHING when there is none. merge returns
        // results in CareTaskType declaration order.
        var recommendedTypes = lastTask?.careTypes ?: listOf(CareTaskType.BRUSHING)
        // Example: needsDentureCare is false, the last types are [BRUSHING], and there is no
        // denture discomfort, so only ORAL_CHECK is added. If any one of those conditions fails,
        // DENTURE, BRUSHING and ORAL_CHECK are all added.
        if (!recipient.needsDentureCare && CareTaskType.DENTURE !in recommendedTypes && dentureDiscomfort <= 0) {
            recommendedTypes = recommendedTypes.merge(CareTaskType.ORAL_CHECK)
        } else {
            recommendedTypes = recommendedTypes.merge(CareTaskType.DENTURE, CareTaskType.BRUSHING, CareTaskType.ORAL_CHECK)
        }
        if (oralDiscomfort > 0 || bleeding > 0 || mouthSore > 0 || swelling > 0) {
            recommendedTypes = recommendedTypes.merge(CareTaskType.ORAL_CHECK)
        }

        val reasons = mutableListOf<String>()
        val suggestedActions = mutableListOf<String>()
        if (lastTask != null) {
            reasons.add("최근 관리: ${lastTask.generatedTitle}")
        } else {
            reasons.add("아직 누적 관리 기록이 없어 기본 관리 조합을 제안해요.")
        }
        if (recipient.needsDentureCare) {
            reasons.add("틀니 관리 대상이라 틀니 관리와 구강상태 확인을 함께 제안해요.")
        }
        // The list is mutable because prioritizeEducation later moves entries to the front.
        var relatedEducationIds = if (recipient.needsDentureCare || CareTaskType.DENTURE in recommendedTypes) {
            mutableListOf("denture-care", "oral-hygiene-care", "brushing-care")
        } else {
            mutableListOf("oral-hygiene-care", "brushing-care")
        }
        var timingNote: String? = null

        // This is true exactly when neither timing branch below runs. When it is false, the date
        // moves to the most common time of past successful sessions, if there is one.
        val shouldKeepSameTime = uncooperativeCount <= 0 &&
            recentThreeIncomplete < 2 &&
            (partialCount < 2 || negativeMoodCount < 2)

        // The uncooperative or incomplete branch takes precedence over the partial-and-mood
        // branch. Repeated negative mood is reported here only as an extra reason.
        if (uncooperativeCount > 0 || recentThreeIncomplete >= 2) {
            suggestedActions.add("다음 일정 시간 조정 검토")
            suggestedActions.add("짧게 나누어 재시도")
            if (uncooperativeCount > 0) {
                reasons.add("최근 14일 동안 비협조·거부 기록이 ${uncooperativeCount}회 있었어요.")
            }
            if (recentThreeIncomplete >= 2) {
                reasons.add("최근 3개 일정 중 미완료가 ${recentThreeIncomplete}건 있어요.")
            }
            if (negativeMoodCount >= 2) {
                reasons.add("최근 14일 동안 기분이 좋지 않거나 힘들어한 기록이 반복됐어요.")
            }
            prioritizeEducation(relatedEducationIds, "noncooperative-care")
            timingNote = "비협조적이거나 관리가 어려웠던 기록이 있어, 이전에 비교적 잘 진행됐던 시간대로 바꿔 재시도하는 것을 제안해요."
        } else if (partialCount >= 2 && negativeMoodCount >= 2) {
            suggestedActions.add("편안했던 시간대로 일정 조정 검토")
            timingNote = "부분 협조와 불편한 기분 기록이 반복되어, 무리하지 않고 짧게 나눠 진행하거나 편안했던 시간대로 조정해보세요."
            reasons.add("최근 14일 동안 부분 협조와 불편한 기분 기록이 반복됐어요.")
            prioritizeEducation(relatedEducationIds, "noncooperative-care")
        }

        // Any physical discomfort adds a check and a dental-visit action. Only denture discomfort
        // reorders education here.
        if (dentureDiscomfort > 0 || oralDiscomfort > 0 || bleeding > 0 || mouthSore > 0 || swelling > 0 || jawOpeningDiscomfort > 0) {
            suggestedActions.add("구강상태 확인")
            suggestedActions.add("치과 상담·방문 권장")
            if (dentureDiscomfort > 0) {
                prioritizeEducation(relatedEducationIds, "denture-care")
                reasons.add("최근 14일 동안 틀니 불편 기록이 ${dentureDiscomfort}회 있었어요.")
            }
            if (oralDiscomfort > 0) {
                reasons.add("최근 14일 동안 구강 불편·통증 호소가 기록됐어요.")
            }
            if (bleeding > 0) {
                reasons.add("최근 14일 동안 출혈이 관찰된 기록이 있어요.")
            }
            if (mouthSore > 0) {
                reasons.add("최근 14일 동안 입안 상처가 관찰된 기록이 있어요.")
            }
            if (swelling > 0) {
                reasons.add("최근 14일 동안 붓기가 관찰된 기록이 있어요.")
            }
            if (jawOpeningDiscomfort > 0) {
                reasons.add("최근 14일 동안 턱관절·입벌림 어려움 기록이 있어요.")
            }
        }
        if (dryMouth > 0) {
            suggestedActions.add("구강건조 교육자료 확인")
            recommendedTypes = recommendedTypes.merge(CareTaskType.ORAL_CHECK)
            // Dry-mouth education moves to the front only when no discomfort or uncooperative
            // records exist, so it does not displace those topics.
            if (dentureDiscomfort + oralDiscomfort + bleeding + mouthSore + swelling + jawOpeningDiscomfort == 0 && uncooperativeCount == 0) {
                prioritizeEducation(relatedEducationIds, "dry-mouth-care")
            }
            reasons.add("최근 14일 동안 입마름·구강건조 기록이 있어요.")
        }
        // Heavy debris needs two or more records in the window, unlike the other issues, which
        // react to one.
        if (heavyDebris >= 2) {
            suggestedActions.add("구강위생 상태 재확인")
            recommendedTypes = recommendedTypes.merge(CareTaskType.BRUSHING, CareTaskType.ORAL_CHECK)
            reasons.add("최근 14일 동안 오염·잔여물이 많았던 기록이 반복됐어요.")
        }

        // This runs only when nothing above added an action. Any earlier timingNote comes from a
        // branch that also adds actions, so nothing is overwritten.
        if (recentThreeStableCare && suggestedActions.isEmpty()) {
            suggestedActions.add("현재 관리 시간 유지")
            timingNote = "최근 3회 관리가 큰 어려움 없이 이어져 현재 관리 시간대를 유지하도록 제안해요."
            reasons.add("최근 3회 관리 흐름이 안정적으로 이어졌어요.")
        }

        // Guarantees that recommendedActions is never empty.
        if (suggestedActions.isEmpty()) {
            suggestedActions.add("추천 관리 조합으로 다음 일정 진행")
        }

        // Example: the last task was yesterday at 08:00 and it is now 10:00. nextDay is today
        // 08:00, which is already past, so the result is tomorrow 08:00.
        val recommendedDate = if (shouldKeepSameTime) {
            nextDefaultDate(lastTask, now)
        } else {
            val preferredTime = preferredSuccessfulTime(recipient.id)
            if (preferredTime != null) {
                nextDateAt(preferredTime.first, preferredTime.second, now)
            } else {
                nextDefaultDate(lastTask, now)
            }
        }
        return CareProtocolSuggestion(
            recipientId = recipient.id,
            recommendedTypes = recommendedTypes,
            recommendedDateMillis = recommendedDate,
            reasons = reasons.distinct(),
            recommendedActions = suggestedActions.distinct(),
            relatedEducationIds = relatedEducationIds.distinct().take(4),
            adjustmentNote = timingNote
        )
    }

    /**
     * Takes the union with the given types and returns it in CareTaskType declaration order,
     * whatever the input order.
     */
    private fun List<CareTaskType>.merge(vararg types: CareTaskType): List<CareTaskType> =
        (this + types.toList()).distinct().let { merged -> CareTaskType.entries.filter { it in merged } }

    /**
     * Moves the id to the front, inserting it if it is absent.
     */
    private fun prioritizeEducation(ids: MutableList<String>, id: String) {
        ids.remove(id)
        ids.add(0, id)
    }

    /**
     * Scores each recipient and returns only those with a positive score, highest first, with ties
     * broken by displayName.
     */
    fun getCarePriorityItems(): List<CarePriorityItem> {
        fun startOfDay(millis: Long): Long =
            Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()

        val now = System.currentTimeMillis()
        // todayStart is local midnight. An unfinished task from earlier today counts as today, not
        // as overdue.
        val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val weekAgo = now - 7L * DAY_MS
        val twoWeeksAgo = now - 14L * DAY_MS
        val items = mutableListOf<CarePriorityItem>()

        recipients.forEach { recipient ->
            val recipientTasks = tasks.filter { it.recipientId == recipient.id }
            val recipientRecords = recordsFor(recipient.id)
            val reasons = mutableListOf<String>()
            var score = 0

            val overdueCount = recipientTasks.count { !it.isDone && it.dateMillis < todayStart }
            if (overdueCount > 0) {
                // Each factor is capped. Overdue tasks add 3 each, up to 9. Today's tasks add 1
                // each, up to 3. Refusals in 7 days add 2 each, up to 6. Repeated negative mood
                // adds a flat 1. Each discomfort kind adds 2 per record, up to 6. Example: 2
                // overdue, 1 today and a last record 4 days ago give 6 + 1 + 2 = 9.
                score += minOf(overdueCount, 3) * 3
                reasons.add("미완료 일정 ${overdueCount}건")
            }

            val todayCount = recipientTasks.count { !it.isDone && Instant.ofEpochMilli(it.dateMillis).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now() }
            if (todayCount > 0) {
                score += minOf(todayCount, 3)
                reasons.add("오늘 남은 일정 ${todayCount}건")
            }

            val recentRefusal = recipientRecords.count { it.performedAt >= weekAgo && (it.cooperations.contains(CareCooperation.UNCOOPERATIVE) || it.issues.contains(CareIssue.REFUSAL)) }
            if (recentRefusal > 0) {
                score += minOf(recentRefusal, 3) * 2
                reasons.add("최근 비협조·거부 ${recentRefusal}회")
            }

            val recentNegativeMood = recipientRecords.count {
                it.performedAt >= weekAgo && it.moods.any { mood -> mood in setOf(CareMood.LOW, CareMood.DISTRESSED, CareMood.IRRITABLE) }
            }
            if (recentNegativeMood >= 2) {
                score += 1
                reasons.add("최근 힘들어한 상태 반복")
            }

            val dentureDiscomfort = recipientRecords.count { it.performedAt >= twoWeeksAgo && CareIssue.DENTURE_DISCOMFORT in it.issues }
            if (dentureDiscomfort > 0) {
                score += minOf(dentureDiscomfort, 3) * 2
                reasons.add("틀니 불편 반복 ${dentureDiscomfort}회")
            }

            // A record listing several of these issues counts once.
            val mouthDiscomfort = recipientRecords.count { it.performedAt >= twoWeeksAgo && it.issues.any { issue -> issue in setOf(CareIssue.ORAL_DISCOMFORT, CareIssue.BLEEDING, CareIssue.MOUTH_SORE, CareIssue.SWELLING, CareIssue.JAW_OPENING_DISCOMFORT) } }
            if (mouthDiscomfort > 0) {
                score += minOf(mouthDiscomfort, 3) * 2
                reasons.add("최근 불편·확인사항 ${mouthDiscomfort}회")
            }

            val lastRecord = recipientRecords.firstOrNull()
            if (lastRecord != null) {
                // Both ends are cut to local day starts, so the time of day is ignored. A record
                // late yesterday gives 1. Three to six days adds 2, and seven or more adds 4.
                val days = ((todayStart - startOfDay(lastRecord.performedAt)) / DAY_MS).toInt()
                if (days >= 7) {
                    score += 4
                    reasons.add("마지막 관리 ${days}일 전")
                } else if (days >= 3) {
                    score += 2
                    reasons.add("마지막 관리 ${days}일 전")
                }
            } else {
                // A recipient with no records scores 3 once it was created at least three local
                // days ago.
                val createdDays = ((todayStart - startOfDay(recipient.createdAt)) / DAY_MS).toInt()
                if (createdDays >= 3) {
                    score += 3
                    reasons.add("아직 관리 기록 없음")
                }
            }

            if (score > 0) {
                items.add(CarePriorityItem(recipient = recipient, score = score, reasons = reasons))
            }
        }

        return items.sortedWith(compareByDescending<CarePriorityItem> { it.score }.thenBy { it.recipient.displayName })
    }

    /**
     * Takes up to ten of the newest records without uncooperation, refusal or negative mood, then
     * looks up their tasks; records whose task was deleted drop out. The task's scheduled hour and
     * minute are used, not performedAt. On a tie, maxByOrNull returns the first maximal entry in
     * the map's iteration order.
     */
    private fun preferredSuccessfulTime(recipientId: String): Pair<Int, Int>? {
        val recent = recordsFor(recipientId)
            .filter { record ->
                val hasConcern = record.moods.any { it in setOf(CareMood.LOW, CareMood.DISTRESSED, CareMood.IRRITABLE) }
                !record.cooperations.contains(CareCooperation.UNCOOPERATIVE) &&
                    CareIssue.REFUSAL !in record.issues &&
                    !hasConcern
            }
            .take(10)
        
        val taskIds = recent.map { it.taskId }.toSet()
        val successfulTasks = tasks.filter { it.id in taskIds }
        if (successfulTasks.isEmpty()) return null
        
        val times = successfulTasks.map {
            val dateTime = Instant.ofEpochMilli(it.dateMillis).atZone(ZoneId.systemDefault())
            Pair(dateTime.hour, dateTime.minute)
        }
        
        return times.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
    }

    /**
     * Returns now when there is no last task. Otherwise it returns one day after the last task if
     * that is still in the future, else the next occurrence of the last task's time of day.
     */
    private fun nextDefaultDate(lastTask: CareTask?, now: Long): Long {
        if (lastTask == null) return now
        val nextDay = lastTask.dateMillis + DAY_MS
        return if (nextDay > now) {
            nextDay
        } else {
            val localTime = Instant.ofEpochMilli(lastTask.dateMillis).atZone(ZoneId.systemDefault())
            nextDateAt(localTime.hour, localTime.minute, now)
        }
    }

    /**
     * Returns today at hour:minute if that is strictly after the given instant, else tomorrow.
     * Example: at 14:00 a 09:00 target gives tomorrow 09:00, and an exactly equal instant also
     * rolls over to tomorrow.
     */
    private fun nextDateAt(hour: Int, minute: Int, after: Long): Long {
        val zone = ZoneId.systemDefault()
        val nowZone = Instant.ofEpochMilli(after).atZone(zone)
        val candidate = nowZone.toLocalDate().atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        return if (candidate > after) {
            candidate
        } else {
            nowZone.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        }
    }

    private fun savePrefsOnly() {
        // All settings and bookmarks are written in a single apply. A null lastEducationId passed
        // to putString is treated by SharedPreferences as removing the key.
        prefs.edit()
            .putFloat("textScale", textScale)
            .putBoolean("notifAll", allNotifications)
            .putBoolean("notifToday", todayNotifications)
            .putInt("notifTodayHour", todayNotificationHour)
            .putInt("notifTodayMinute", todayNotificationMinute)
            .putBoolean("notifEducation", educationNotifications)
            .putBoolean("notifNotice", noticeNotifications)
            .putBoolean("notifSchedule", scheduleNotifications)
            .putBoolean("appLock", appLockEnabled)
            .putBoolean("biometricEnabled", biometricEnabled)
            .putString("pin", pin)
            .putBoolean("patternEnabled", patternEnabled)
            .putString("patternCode", patternCode)
            .putString("lastEducationId", lastEducationId)
            .putBoolean("hasSeenOnboardingV11", hasSeenOnboarding)
            .putInt("lastEducationPage", lastEducationPage)
            .putStringSet("bookmarks", bookmarks.toSet())
            .apply()
        // Rescheduling happens on every save, including care-data saves, so the scheduler sees the
        // current task list.
        rescheduleTodayNotifications()
        syncContentUpdateNotifications()
    }

    /**
     * Topic sync receives each flag separately. Background work is enabled only when the master
     * switch is on and at least one content category is on.
     */
    private fun syncContentUpdateNotifications() {
        FcmTopicManager.sync(
            context = context,
            allEnabled = allNotifications,
            educationEnabled = educationNotifications,
            noticeEnabled = noticeNotifications,
            scheduleEnabled = scheduleNotifications,
        )
        ContentUpdateWorkScheduler.sync(
            context = context,
            enabled = allNotifications && (educationNotifications || noticeNotifications || scheduleNotifications),
        )
    }

    /**
     * The whole care dataset is rewritten as one JSON string on every change. Enums are stored by
     * name, and tasks keep both the single type and the full list that load reads.
     */
    private fun save() {
        val root = JSONObject()
        val recipientArray = JSONArray()
        recipients.forEach { r -> recipientArray.put(JSONObject().apply {
            put("id", r.id); put("nickname", r.nickname); put("room", r.room); put("memo", r.memo); put("denture", r.needsDentureCare); put("createdAt", r.createdAt)
        }) }
        root.put("recipients", recipientArray)
        val taskArray = JSONArray()
        tasks.forEach { t -> taskArray.put(JSONObject().apply {
            // org.json drops a key put with a null value, so one-off tasks have no seriesId. load
            // maps the resulting empty string, or the literal "null", back to null.
            put("id", t.id); put("seriesId", t.seriesId); put("recipientId", t.recipientId); put("recipientName", t.recipientName)
            put("type", t.type.name); put("types", JSONArray(t.careTypes.map { it.name }))
            put("title", t.title); put("date", t.dateMillis); put("note", t.note); put("done", t.isDone)
        }) }
        root.put("tasks", taskArray)
        val recordArray = JSONArray()
        records.forEach { c -> recordArray.put(JSONObject().apply {
            put("id", c.id); put("taskId", c.taskId); put("recipientId", c.recipientId); put("recipientName", c.recipientName); put("taskTitle", c.taskTitle)
            put("performedAt", c.performedAt); put("issues", JSONArray(c.issues.map { it.name }))
            put("moods", JSONArray(c.moods.map { it.name })); put("cooperations", JSONArray(c.cooperations.map { it.name })); put("memo", c.memo)
        }) }
        root.put("records", recordArray)
        prefs.edit().putString("careData", root.toString()).apply()
        // Ends by writing settings and rescheduling notifications, so every care-data change
        // reaches the schedulers.
        savePrefsOnly()
    }

    /**
     * Reads the education position and bookmarks first, then returns early if there is no care
     * data. All parsing sits inside runCatching, so a missing required field stops the rest of the
     * parse, but items already added stay in the lists.
     */
    private fun load() {
        lastEducationId = prefs.getString("lastEducationId", null)
        lastEducationPage = prefs.getInt("lastEducationPage", 0)
        bookmarks.addAll(prefs.getStringSet("bookmarks", emptySet()) ?: emptySet())
        val raw = prefs.getString("careData", null) ?: return
        runCatching {
            val root = JSONObject(raw)
            val rArr = root.optJSONArray("recipients") ?: JSONArray()
            // A missing createdAt falls back to the current time, so such a recipient counts as
            // new for the no-record rule.
            for (i in 0 until rArr.length()) { val o = rArr.getJSONObject(i); recipients.add(CareRecipient(o.getString("id"), o.getString("nickname"), o.optString("room"), o.optString("memo"), o.optBoolean("denture"), o.optLong("createdAt", System.currentTimeMillis()))) }
            val tArr = root.optJSONArray("tasks") ?: JSONArray()
            // An unknown or missing type falls back to BRUSHING. Unknown names in the types list
            // are skipped, and an empty list becomes the single type. A blank title is rebuilt
            // from the type labels.
            for (i in 0 until tArr.length()) { val o = tArr.getJSONObject(i); val legacyType = runCatching { CareTaskType.valueOf(o.getString("type")) }.getOrDefault(CareTaskType.BRUSHING); val types = o.optJSONArray("types").enumList { CareTaskType.valueOf(it) }.ifEmpty { listOf(legacyType) }; val rawSeries = o.optString("seriesId"); tasks.add(CareTask(o.getString("id"), rawSeries.takeIf { it.isNotBlank() && it != "null" }, o.getString("recipientId"), o.getString("recipientName"), legacyType, types, o.optString("title").ifBlank { types.joinToString(" · ") { ct -> ct.label } }, o.getLong("date"), o.optString("note"), o.optBoolean("done"))) }
            val cArr = root.optJSONArray("records") ?: JSONArray()
            for (i in 0 until cArr.length()) {
                val o = cArr.getJSONObject(i)
                val legacyIssues = o.optJSONArray("issues") ?: JSONArray()
                // Issues may be stored by enum name or by their display label
                val issues = (0 until legacyIssues.length()).mapNotNull { idx ->
                    val raw = legacyIssues.optString(idx)
                    CareIssue.entries.firstOrNull { it.name == raw || it.label == raw || (raw == "별도 어려움 없음" && it == CareIssue.NONE) }
                }
                records.add(CareRecord(
                    id = o.getString("id"),
                    taskId = o.getString("taskId"),
                    recipientId = o.getString("recipientId"),
                    recipientName = o.getString("recipientName"),
                    taskTitle = o.getString("taskTitle"),
                    performedAt = o.getLong("performedAt"),
                    issues = issues,
                    moods = o.optJSONArray("moods").enumList { CareMood.valueOf(it) },
                    cooperations = o.optJSONArray("cooperations").enumList { CareCooperation.valueOf(it) },
                    memo = o.optString("memo")
                ))
            }
            // Restores the orders the rest of the class expects: tasks in ascending date, records
            // newest first.
            if (tasks.size > 1) tasks.sortBy { it.dateMillis }
            if (records.size > 1) records.sortByDescending { it.performedAt }
        }
    }

    /**
     * A null array gives an empty list. Each element is parsed on its own, and any element that
     * fails to parse is skipped.
     */
    private fun <T> JSONArray?.enumList(parser: (String) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { i -> runCatching { parser(getString(i)) }.getOrNull() }
    }

    /**
     * Passes a toList copy of the tasks, so the scheduler gets a plain list rather than the live
     * state list. Today notifications need both the master switch and the today switch.
     */
    private fun rescheduleTodayNotifications() {
        TodayTaskNotificationScheduler.reschedule(
            context = context,
            tasks = tasks.toList(),
            enabled = allNotifications && todayNotifications,
            hour = todayNotificationHour,
            minute = todayNotificationMinute,
        )
    }

    companion object {
        /**
         * A day is fixed at 24 hours in milliseconds, so the window arithmetic ignores
         * daylight-saving changes in the local zone.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
