/*
 * Writes a raw body into the preferences cache that RemoteEducationLoader reads, then checks how
 * cached topics are merged into the bundled EducationSamples and that a body that cannot be parsed
 * returns the samples unchanged.
 */
package com.zalbenex.zalbenex.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteEducationLoaderTest {
    /**
     * The cache is written with commit, which is synchronous, so the body is already stored when
     * load reads it.
     */
    private fun loadWithCachedBody(body: String): List<EducationItem> {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("zalbenex_education_cache", Context.MODE_PRIVATE).edit()
            .putString("education_json_v2", body).commit()
        return RemoteEducationLoader.load(context)
    }

    @Test
    fun cachedTopicsRenameBundledItemAndAppendTheRest() {
        // Expected mapping, traced: topic id "topic-brushing" lands on bundled item
        // "brushing-care"; category becomes tag, title becomes categoryTitle and description
        // becomes subtitle, while the item's own title stays. The pdf resource has no id and is
        // dropped; the link resource becomes one EducationLink whose source keeps only the text
        // before " · ".
        val body = """{"topics":[{"id":"topic-brushing","title":"양치 교육","category":"새 분류","description":"새 설명",
            "resources":[{"type":"pdf","title":"자료","url":"https://video.example/p"},
            {"type":"link","id":"r1","title":"새 영상","source":"YouTube · 대한치매구강건강협회","url":"https://video.example/r1"}]}]}"""
        val brushing = EducationSamples.items.first { it.id == "brushing-care" }
        val merged = brushing.copy(
            tag = "새 분류",
            categoryTitle = "양치 교육",
            subtitle = "새 설명",
            links = listOf(EducationLink("r1", "새 영상", "YouTube", "https://video.example/r1"))
        )
        // The merged item must come first, followed by the remaining bundled items in their
        // original order.
        assertEquals(listOf(merged) + (EducationSamples.items - brushing), loadWithCachedBody(body))
    }

    @Test
    fun unparsableCachedBodyFallsBackToSamples() {
        assertEquals(EducationSamples.items, loadWithCachedBody("{not json"))
    }
}
