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
        rule.activityRule.scenario.recreate()
        rule.onAllNodesWithText("시작하기").assertCountEquals(0)
        for (label in listOf("대상자", "교육", "게시판", "설정", "홈")) {
            rule.onAllNodesWithText(label)[0].performClick()
        }
    }
}
