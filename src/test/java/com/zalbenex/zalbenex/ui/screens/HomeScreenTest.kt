/*
 * Tests the home screen against the activity's private AppState. start passes onboarding and reads
 * the state by reflection, and addTodayTask adds a recipient and a task dated now through that
 * state. The tests then tap home elements and check both the UI and the state: completing and
 * undoing a task, saving a record from the dialog, jumping to the recipient, and the education
 * shortcuts.
 */
package com.zalbenex.zalbenex.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.data.CareIssue
import com.zalbenex.zalbenex.data.CareRecipient
import com.zalbenex.zalbenex.data.CareTaskType
import com.zalbenex.zalbenex.data.RepeatOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set by start() and recipient by addTodayTask(); a test must call them in that order before
     * using either field.
     */
    private lateinit var state: AppState
    private lateinit var recipient: CareRecipient

    private fun start() {
        rule.onNodeWithText("시작하기").performClick()
        // onActivity runs on the main thread and hands over the live activity whose field is read.
        rule.activityRule.scenario.onActivity {
            state = MainActivity::class.java.getDeclaredField("appState").apply { isAccessible = true }.get(it) as AppState
        }
    }

    private fun addTodayTask() = rule.activityRule.scenario.onActivity {
        // addRecipient returns null when it refuses the input; !! makes the test fail right there.
        recipient = state.addRecipient("김순자", "301", "", false)!!
        // The current time puts the task on today's list; RepeatOption.NONE with an empty set adds
        // a single task.
        state.addTasks(recipient, CareTaskType.BRUSHING, "저녁 칫솔질", System.currentTimeMillis(), "", RepeatOption.NONE, emptySet())
    }

    /**
     * Scrolls first because the target can sit below the visible part of the home list.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun todayTaskIsListedAndCompletionCanBeUndone() {
        start()
        rule.onNodeWithText("오늘 예정된 일정이 없어요.").assertExists()
        addTodayTask()
        rule.onNodeWithText("저녁 칫솔질").assertExists()
        rule.onAllNodesWithText("오늘 예정된 일정이 없어요.").assertCountEquals(0)
        click("완료")
        // runOnIdle waits until the click has been handled before reading the state.
        rule.runOnIdle { assertTrue(state.tasks.single().isDone) }
        // After completion the button text changes to "완료 취소"; tapping it must clear isDone and
        // bring back "완료".
        click("완료 취소")
        rule.runOnIdle { assertFalse(state.tasks.single().isDone) }
        rule.onNodeWithText("완료").assertExists()
    }

    @Test
    fun recordFromDialogIsNormalisedMarksTaskDoneAndPrefillsAgain() {
        start()
        addTodayTask()
        click("기록")
        // Traced: "특이사항 없음" is tapped first and then two real issues; the saved issues are only
        // BLEEDING and REFUSAL, so the no-issue choice is dropped once real issues are picked.
        listOf("특이사항 없음", "출혈 보임", "비협조적").forEach(::click)
        rule.onNodeWithText("저장").performClick()
        rule.runOnIdle {
            val task = state.tasks.single()
            assertEquals(setOf(CareIssue.BLEEDING, CareIssue.REFUSAL), state.recordFor(task.id)!!.issues.toSet())
            assertTrue(task.isDone)
        }
        click("기록")
        // Reopening the dialog must preselect the saved issues and leave the no-issue chip off.
        rule.onNodeWithText("출혈 보임").assertIsSelected()
        rule.onNodeWithText("특이사항 없음").assertIsNotSelected()
    }

    @Test
    fun tappingPriorityRecipientOpensRecipientsTab() {
        start()
        addTodayTask()
        // The card text counts one remaining task; tapping it must open the recipient detail,
        // shown by its delete button and the "301 · 김순자" label.
        click("오늘 남은 일정 1건")
        rule.onNodeWithText("대상자 삭제").assertExists()
        rule.onNodeWithText("301 · 김순자").assertExists()
    }

    @Test
    fun educationShortcutsOpenTopicAndContinueCardOpensItsPage() {
        start()
        // Saved page 2 shows as "3쪽" on the continue card and "3 / 7" in the viewer, so the stored
        // page index starts at zero.
        rule.activityRule.scenario.onActivity { state.markEducation("brushing-care", 2) }
        click("구강건조증")
        rule.onNodeWithText("구강건조의 모든것").assertExists()
        // Index 0 picks the tab, because "홈" can also appear as text on the education screen.
        rule.onAllNodesWithText("홈")[0].performClick()
        rule.onNodeWithText("3쪽부터 이어서 보기").assertExists()
        click("칫솔질 이렇게 실천해요!")
        rule.onNodeWithText("3 / 7").assertExists()
    }
}
