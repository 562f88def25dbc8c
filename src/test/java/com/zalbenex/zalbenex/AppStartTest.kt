/*
 * Drives MainActivity through the Compose test rule to check two things: once the "시작하기"
 * onboarding button is tapped it never shows again, even after the activity is recreated, and each
 * bottom tab shows a known piece of text from its own screen.
 */
package com.zalbenex.zalbenex

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingShowsOnceAndTabsSwitchScreens() {
        rule.onNodeWithText("시작하기").performClick()
        rule.onAllNodesWithText("시작하기").assertCountEquals(0)
        // Recreating the activity throws away in-memory UI state, so the second count of zero
        // shows that the dismissal was saved.
        rule.activityRule.scenario.recreate()
        rule.onAllNodesWithText("시작하기").assertCountEquals(0)
        val screens = listOf("대상자" to "대상자 관리", "교육" to "구강관리 교육", "게시판" to "노인돌봄e 이용 안내", "설정" to "화면 잠금", "홈" to "오늘 할 일")
        for ((tab, shown) in screens) {
            // Index 0 takes the first node whose text is exactly the tab label, because the same
            // label can also appear elsewhere on the current screen.
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.onNodeWithText(shown, substring = true).assertExists()
        }
    }
}
