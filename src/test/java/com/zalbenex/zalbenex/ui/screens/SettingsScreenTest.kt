/*
 * Drives MainActivity's settings screen end to end under Robolectric, finding Korean labels by
 * text and tapping them. Each test changes a setting and then recreates the activity to check that
 * the choice survived. PIN and pattern locks must be passed at the next start. The biometric
 * option follows the shadowed BiometricManager. Text size and notification switches are kept
 * across restarts. Deleting data clears what AppState loads. The delete test seeds the shared
 * "zalbenex" preferences directly before restarting.
 */
package com.zalbenex.zalbenex.ui.screens

import android.Manifest
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.data.AppState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The delete test seeds this preferences file so that the restarted activity loads its data.
     */
    private val prefs = app.getSharedPreferences("zalbenex", Context.MODE_PRIVATE)

    private fun text(value: String) = rule.onNodeWithText(value)

    /**
     * Passes the start button first, so this assumes onboarding has not been seen yet. The delete
     * test marks it seen and taps 설정 directly.
     */
    private fun openSettings() {
        text("시작하기").performClick()
        text("설정").performClick()
    }

    /**
     * Recreation drops in-memory UI state, so every check after it relies on what was stored.
     */
    private fun restart() = rule.activityRule.scenario.recreate()

    /**
     * A fresh AppState built from the application context shows what was saved, not what the open
     * screen holds.
     */
    private fun counts() = AppState(app).run { listOf(recipients.size, tasks.size, records.size) }

    /**
     * Drags over [nodes] (0..8) on the pattern pad [padWidth] wide, centred 10dp below [anchor]. The
     * drag starts above the first node, so the touch slop is crossed on that node.
     */
    private fun draw(anchor: String, padWidth: Dp, nodes: String) = text(anchor).performTouchInput {
        val width = padWidth.toPx()
        val top = height + 10.dp.toPx()
        // Digit n sits in column n % 3 (x offset −0.3, 0 or +0.3 of the pad width) and row n / 3
        // (0.2, 0.5 or 0.8 of 250dp below top). For example, node 5 on a 220dp pad lands 66dp
        // right of centre and 125dp below top.
        fun at(node: Char) = (node - '0').let {
            Offset(centerX + width * (0.3f * (it % 3) - 0.3f), top + 250.dp.toPx() * (0.2f + 0.3f * (it / 3)))
        }
        down(at(nodes[0]) - Offset(0f, 40.dp.toPx()))
        nodes.forEach { moveTo(at(it)) }
        up()
    }

    @Test
    fun pinSetInSettingsLocksNextStartAndAfterStop() {
        openSettings()
        text("PIN").performClick()
        // Only two digits are entered, so the first save must be rejected.
        text("새 PIN 4자리").performTextInput("12")
        text("저장").performClick()
        text("PIN은 숫자 4자리로 정해 주세요.").assertExists()
        text("새 PIN 4자리").performTextInput("34")
        text("저장").performClick()
        restart()
        text("PIN").performTextInput("0000")
        text("PIN으로 열기").performClick()
        text("PIN이 일치하지 않아요.").assertExists()
        text("PIN").performTextReplacement("1234")
        text("PIN으로 열기").performClick()
        text("홈").assertExists()
        // Stopping the activity and resuming it must bring the PIN gate back.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        text("PIN으로 열기").assertExists()
    }

    @Test
    fun patternSetInSettingsIsAskedOnNextStart() {
        openSettings()
        text("패턴").performClick()
        val hint = "점 4개 이상을 이어 그려 주세요."
        // Three dots is one short of the four-dot minimum, so the pattern is refused.
        draw(hint, 220.dp, "012")
        text("점을 4개 이상 이어 주세요.").assertExists()
        draw(hint, 220.dp, "0125")
        text("지금 사용 중: 패턴").assertExists()
        restart()
        // The unlock pad is 264dp wide, not the 220dp used in settings. The pattern 0367 differs
        // from the saved 0125.
        draw("설정한 패턴을 그려 주세요.", 264.dp, "0367")
        text("패턴이 일치하지 않아요. 다시 그려 주세요.").assertExists()
        draw("설정한 패턴을 그려 주세요.", 264.dp, "0125")
        text("홈").assertExists()
    }

    @Test
    fun biometricIsChosenOnlyWithHardwareAndGateReportsItsLoss() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // With authentication reported as unavailable, choosing 생체인증 must leave the method at 사용 안
        // 함.
        biometrics.setCanAuthenticate(false)
        openSettings()
        text("생체인증").performClick()
        text("이 기기에는 사용할 수 있는 생체인증이 없어요.").assertExists()
        text("지금 사용 중: 사용 안 함").assertExists()
        biometrics.setCanAuthenticate(true)
        text("생체인증").performClick()
        text("지금 사용 중: 생체인증").assertExists()
        // Hardware is withdrawn after biometrics were chosen, so the next start reports the loss
        // instead of opening.
        biometrics.setCanAuthenticate(false)
        restart()
        text("이 기기에서 사용할 수 있는 생체인증이 없어요.").assertExists()
    }

    @Test
    fun textSizeAndSwitchesAreKeptAndNotificationsAskPermission() {
        openSettings()
        // This switch starts disabled. It is clicked only after 전체 알림 is turned on.
        text("새 공지사항 알림").assertIsNotEnabled()
        text("크게").performClick()
        text("전체 알림").performClick()
        rule.activityRule.scenario.onActivity {
            // Turning on 전체 알림 must request exactly one permission, POST_NOTIFICATIONS.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        text("새 공지사항 알림").performClick()
        restart()
        text("크게").assertIsSelected()
        text("전체 알림").assertIsOn()
        text("새 공지사항 알림").assertIsOff()
    }

    @Test
    fun deleteAllEmptiesRecipientsTasksAndRecordsOnlyAfterConfirmation() {
        // The same recipient fields are shared by the seeded task and the seeded record.
        val person = """"recipientId":"r","recipientName":"김""""
        // Marking onboarding as seen lets the restart land past the start screen.
        prefs.edit().putBoolean("hasSeenOnboardingV11", true).putString(
            "careData",
            """{"recipients":[{"id":"r","nickname":"김"}],"tasks":[{"id":"t",$person,"type":"BRUSHING","date":1}],""" +
                """"records":[{"id":"c","taskId":"t",$person,"taskTitle":"양치","performedAt":1}]}"""
        ).commit()
        restart()
        text("설정").performClick()
        text("모든 관리 기록 삭제").performScrollTo().performClick()
        // Cancelling must leave one recipient, one task and one record.
        text("취소").performClick()
        assertEquals(listOf(1, 1, 1), counts())
        text("모든 관리 기록 삭제").performClick()
        text("삭제").performClick()
        assertEquals(listOf(0, 0, 0), counts())
    }
}
