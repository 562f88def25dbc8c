/*
 * Tests the education tab: listing every bundled topic, saving bookmarks, resuming the card viewer
 * on the last page, and opening a topic or card that another tab requested through AppState. The
 * request tests reach the activity's private AppState by reflection, call its request methods,
 * then switch to the tab so the screen can act on the pending request.
 */
package com.zalbenex.zalbenex.ui.screens

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalbenex.zalbenex.MainActivity
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.data.EducationSamples
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EducationScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithText needs exactly one node whose text is exactly "교육" on the home screen, or it
     * fails.
     */
    private fun openEducationTab() {
        rule.onNodeWithText("시작하기").performClick()
        rule.onNodeWithText("교육").performClick()
    }

    /**
     * Reads the private field appState by reflection, so renaming that field breaks these tests.
     */
    private fun activityState() =
        MainActivity::class.java.getDeclaredField("appState").apply { isAccessible = true }.get(rule.activity) as AppState

    @Test
    fun listsTopicsAndKeepsBookmarkInNewAppState() {
        openEducationTab()
        EducationSamples.items.forEach { rule.onNodeWithText(it.title).assertExists() }
        // Index 1 is the second bookmark icon, which the assertion below expects to belong to
        // "brushing-care"; once tapped, its description changes to "북마크 해제".
        rule.onAllNodesWithContentDescription("북마크")[1].performScrollTo().performClick()
        rule.onNodeWithContentDescription("북마크 해제").assertExists()
        // A new AppState built from the context only sees bookmarks that were saved, so this
        // proves the toggle was written and not just kept in memory.
        assertEquals(listOf("brushing-care"), AppState(rule.activity.applicationContext).bookmarks.toList())
    }

    @Test
    fun pagingThenReopeningResumesOnSamePage() {
        openEducationTab()
        rule.onNodeWithText("칫솔질 이렇게 실천해요!").performScrollTo().performClick()
        rule.onNodeWithText("교육자료 보기 · 7쪽").performScrollTo().performClick()
        // Two "다음" taps from page 1 of the 7-page viewer give page 3, shown as "3 / 7".
        repeat(2) { rule.onNodeWithText("다음").performScrollTo().performClick() }
        rule.onNodeWithText("3 / 7").assertExists()
        rule.onNodeWithContentDescription("뒤로").performClick()
        // Reopening after going back must land on page 3 again, so the viewer's page is kept after
        // leaving it.
        rule.onNodeWithText("교육자료 보기 · 7쪽").performScrollTo().performClick()
        rule.onNodeWithText("3 / 7").assertExists()
    }

    @Test
    fun requestsFromOtherTabsOpenTopicDetailWithLinksAndCardViewer() {
        rule.onNodeWithText("시작하기").performClick()
        // The request is made before switching tabs; the Education screen acts on it when shown.
        activityState().requestOpenEducationTopic("denture-care")
        rule.onNodeWithText("교육").performClick()
        val links = EducationSamples.items.first { it.id == "denture-care" }.links
        // Every link of this topic is expected to show the same source text as the first, so the
        // count equals the number of links.
        rule.onAllNodesWithText(links[0].source).assertCountEquals(links.size)
        rule.onNodeWithText(links[0].text).performScrollTo().performClick()
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to links[0].url, started.action to started.dataString)

        rule.onNodeWithText("홈").performClick()
        // This card has no saved progress in this test, so the viewer is expected to open on page
        // 1 of 7.
        activityState().requestOpenEducationCard("brushing-care")
        rule.onNodeWithText("교육").performClick()
        rule.onNodeWithText("1 / 7").assertExists()
    }
}
