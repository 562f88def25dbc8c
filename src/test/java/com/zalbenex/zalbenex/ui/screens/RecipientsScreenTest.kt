/*
 * Drives the recipients tab end to end: adding a recipient, adding tasks, saving records,
 * renaming, deleting, exporting records as CSV, and following a recommended education link. tap
 * scrolls the screen's single lazy list to an item before clicking, and the helpers chain into
 * each other: openNewRecipient passes onboarding and opens the new recipient's detail, and
 * recordTask adds a task there and saves a record for it. Every assertion about data reads the
 * activity's private AppState through reflection.
 */
package com.zalbenex.zalbenex.ui.screens

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.data.AppState
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecipientsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses reflection on every access, so each read sees the activity's current AppState.
     */
    private val state: AppState
        get() = MainActivity::class.java.getDeclaredField("appState").apply { isAccessible = true }.get(rule.activity) as AppState

    /**
     * A lazy list only composes items near the viewport, so the node is scrolled into view first;
     * this needs exactly one node with a scroll-to-index action on screen.
     */
    private fun tap(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Enters the name into the field labelled "별명", saves, and then opens that recipient's detail
     * page.
     */
    private fun openNewRecipient(name: String) {
        rule.onNodeWithText("시작하기").performClick()
        rule.onAllNodesWithText("대상자")[0].performClick()
        rule.onNodeWithText("대상자 추가").performClick()
        rule.onNodeWithText("별명").performTextInput(name)
        rule.onNodeWithText("저장").performClick()
        tap(name)
    }

    /** Adds today's task through 일정 추가 and saves its record with the issue chip [issue]. */
    private fun recordTask(issue: String, memo: String) {
        tap("일정 추가")
        // Saving the form unchanged relies on its defaults, which give a single task for today.
        rule.onNodeWithText("저장").performClick()
        tap("기록")
        rule.onNodeWithText(issue).performClick()
        // Scrolled first because the memo field sits below the issue chips in the record dialog.
        rule.onNodeWithText("메모").performScrollTo().performTextInput(memo)
        rule.onNodeWithText("저장").performClick()
    }

    @Test
    fun blankNameIsRefusedAndRenameAndDeleteReachTasksAndRecords() {
        rule.onNodeWithText("시작하기").performClick()
        rule.onAllNodesWithText("대상자")[0].performClick()
        rule.onNodeWithText("대상자 추가").performClick()
        // An empty name must be rejected with the prompt, and no recipient is created.
        rule.onNodeWithText("저장").performClick()
        rule.onNodeWithText("이름(별명)을 입력해 주세요.").assertExists()
        rule.onNodeWithText("별명").performTextInput("김순자")
        rule.onNodeWithText("저장").performClick()
        tap("김순자")
        recordTask("특이사항 없음", "양호")

        tap("정보 수정")
        // The room field starts empty, so typed input gives exactly "301".
        rule.onNodeWithText("호실").performTextInput("301")
        rule.onNodeWithText("저장").performClick()
        // Renaming must update every stored task and record, so all of them end up with the one
        // label "301 · 김순자".
        assertEquals(setOf("301 · 김순자"), (state.tasks.map { it.recipientName } + state.records.map { it.recipientName }).toSet())

        tap("대상자 삭제")
        // onLast takes the last node whose text is exactly "삭제", which the test expects to be the
        // confirm button in the dialog.
        rule.onAllNodesWithText("삭제").onLast().performClick()
        rule.onNodeWithText("등록된 대상자가 없어요.").assertExists()
        // Deleting a recipient must also remove all of its tasks and records.
        assertTrue(state.tasks.isEmpty() && state.records.isEmpty())
    }

    @Test
    fun weekdaysSeriesFromMondayHoldsNoWeekend() {
        openNewRecipient("김순자")
        tap("일정 추가")
        // TemporalAdjusters.next skips today, so this is always a Monday in the future.
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        rule.onNodeWithText("날짜:", substring = true).performScrollTo().performClick()
        // The date picker is switched to text entry through its English content description, which
        // depends on the default test locale.
        rule.onNodeWithContentDescription("Switch to text input mode").performClick()
        // Typed as MMddyyyy digits to match the text field's expected format under that locale.
        rule.onNodeWithText("Date").performTextReplacement(monday.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        rule.onNodeWithText("확인").performClick()
        rule.onNodeWithText("평일").performScrollTo().performClick()
        rule.onNodeWithText("저장").performClick()

        val days = state.tasks.map { Instant.ofEpochMilli(it.dateMillis).atZone(ZoneId.systemDefault()).toLocalDate() }
        assertEquals(monday, days.first())
        // 65 tasks equal 13 weeks of five weekdays, starting with the chosen Monday.
        assertEquals(65, days.size)
        assertTrue(days.none { it.dayOfWeek == DayOfWeek.SATURDAY || it.dayOfWeek == DayOfWeek.SUNDAY })
    }

    @Test
    fun savedRecordIsListedExportedAsCsvAndDeletingItReopensTask() {
        openNewRecipient("김순자")
        recordTask("특이사항 없음", "잘 드심")
        tap("메모: 잘 드심")

        tap("기록 내보내기")
        rule.onNodeWithText("CSV").performClick()
        rule.onNodeWithText("내보내기").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The export is the only file in cacheDir/exports; with CRLF separators and no line break
        // after the last row, one header plus one record split into exactly two parts.
        val lines = File(rule.activity.cacheDir, "exports").listFiles()!!.single().readText().split("\r\n")
        assertEquals(2, lines.size)
        // The first line is the header, which contains "관리일시", and the second holds the saved
        // memo.
        assertTrue(lines[0].contains("관리일시") && lines[1].contains("잘 드심"))

        tap("기록 삭제")
        rule.onAllNodesWithText("메모: 잘 드심").assertCountEquals(0)
        // Deleting the task's only record must set the task back to not done.
        assertFalse(state.tasks.single().isDone)
    }

    @Test
    fun dentureDiscomfortPutsDentureCareFirstAndItsLinkOpensEducation() {
        openNewRecipient("김순자")
        recordTask("틀니 불편", "불편해함")

        // A denture-discomfort record must put denture care into the recommendation line.
        rule.onNodeWithText("추천 관리:", substring = true).assertTextContains("틀니 관리", substring = true)
        val denture = rule.onNodeWithText("의치 관리 이렇게 실천해요!").fetchSemanticsNode().boundsInRoot.top
        val hygiene = rule.onNodeWithText("구강위생관리 이렇게 실천해요!").fetchSemanticsNode().boundsInRoot.top
        // The denture card has to be drawn above the hygiene card, so its top coordinate is
        // smaller.
        assertTrue(denture < hygiene)

        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("의치 관리 이렇게 실천해요!"))
        rule.onNodeWithText("의치 관리 이렇게 실천해요!").performClick()
        // Once the card opens, the recipients detail text must be gone and the education content
        // shown instead.
        rule.onAllNodesWithText("다음 관리 제안").assertCountEquals(0)
        rule.onNodeWithText("틀니세척법").assertExists()
    }
}
