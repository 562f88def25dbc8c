/*
 * Gets past onboarding, opens the board tab and checks that the pinned post is drawn above the
 * newest one. It then opens that newest post's detail, checks its body and place texts, taps the
 * action button and expects a view intent for the post's URL. Finally it returns to the list.
 */
package com.zalbenex.zalbenex.ui.screens

import android.content.Intent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalbenex.zalbenex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pinnedPostFirstAndDetailActionOpensUrl() {
        rule.onNodeWithText("시작하기").performClick()
        rule.onAllNodesWithText("게시판")[0].performClick()
        // A smaller top coordinate means the item is drawn higher, so the pinned post has to have
        // the smaller value.
        val pinnedTop = rule.onNodeWithText("노인돌봄e 이용 안내").getUnclippedBoundsInRoot().top
        val newestTop = rule.onNodeWithText("어르신 구강관리 실습 교육").getUnclippedBoundsInRoot().top
        assertTrue(pinnedTop < newestTop)

        rule.onNodeWithText("어르신 구강관리 실습 교육").performClick()
        rule.onNodeWithText("칫솔과 수건을 준비해 주세요", substring = true).assertExists()
        rule.onNodeWithText("교육장 2층 세미나실", substring = true).assertExists()
        // The action sits below the detail text, so it is scrolled into view before the click.
        rule.onNodeWithText("교육 신청하기").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // returns the most recent one.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/board/oral-care-class", intent.dataString)

        // Going back must show the list again, which the pinned post's title confirms.
        rule.onNodeWithText("목록으로").performClick()
        rule.onNodeWithText("노인돌봄e 이용 안내").assertExists()
    }
}
