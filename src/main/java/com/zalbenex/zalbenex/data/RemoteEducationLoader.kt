/*
 * Builds the education item list by downloading a JSON document of topics and overlaying it onto
 * the bundled EducationSamples items. load drives the flow: fetch returns the raw body,
 * mergeRemote turns it into items, and the body is kept in private shared preferences so a later
 * failed download can reuse it. mergeRemote uses parseLinks for each topic's links, and parseLinks
 * uses displaySource for each link's source label. Remote data can only change bundled items,
 * never add new ones.
 */
package com.zalbenex.zalbenex.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object RemoteEducationLoader {
    private const val ENDPOINT = "https://education-content.example/api/education"
    private const val PREFS = "zalbenex_education_cache"
    /**
     * Changing this key leaves any body stored under an earlier key unread.
     */
    private const val CACHE_KEY = "education_json_v2"

    /**
     * Sources are tried in order: a fresh fetch, then the last cached body, then the bundled
     * samples; a fetched body that fails to parse is skipped, a cached one ends at the samples.
     */
    fun load(context: Context): List<EducationItem> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any exception from fetch, such as a timeout, a non-2xx status or a network error,
        // becomes null here.
        val fresh = runCatching { fetch() }.getOrNull()
        val freshItems = fresh?.let { runCatching { mergeRemote(it) }.getOrNull() }
        // Only a fetched body that parses replaces the cache.
        if (freshItems != null) prefs.edit().putString(CACHE_KEY, fresh).apply()
        return freshItems ?: prefs.getString(CACHE_KEY, null)?.let { runCatching { mergeRemote(it) }.getOrNull() } ?: EducationSamples.items
    }

    private fun fetch(): String {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        try {
            // A non-2xx status is thrown so that load treats it like any other failed download.
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP " + connection.responseCode)
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun mergeRemote(body: String): List<EducationItem> {
        // A body with no topics array still counts as parsed, so load caches it and returns the
        // bundled items unchanged.
        val topics = JSONObject(body).optJSONArray("topics") ?: return EducationSamples.items
        val baseById = EducationSamples.items.associateBy { it.id }
        // Remote topic ids that differ from the bundled item ids
        val remoteIdMap = mapOf(
            "topic-oral-hygiene" to "oral-hygiene-care",
            "topic-brushing" to "brushing-care",
            "topic-denture" to "denture-care",
            "topic-noncooperative" to "noncooperative-care",
            "topic-dry-mouth" to "dry-mouth-care"
        )
        val merged = mutableListOf<EducationItem>()
        for (i in 0 until topics.length()) {
            val topic = topics.optJSONObject(i) ?: continue
            val remoteId = topic.optString("id")
            // An id missing from the map is looked up as it stands, and a topic that matches no
            // bundled item is dropped on the next line.
            val localId = remoteIdMap[remoteId] ?: remoteId
            val base = baseById[localId] ?: continue
            val links = parseLinks(topic)
            // A blank remote field keeps the bundled value, so an empty description leaves the
            // bundled subtitle, and an empty link list keeps the bundled links.
            merged += base.copy(
                tag = topic.optString("category").ifBlank { base.tag },
                categoryTitle = topic.optString("title").ifBlank { base.categoryTitle },
                subtitle = topic.optString("description").ifBlank { base.subtitle },
                links = links.ifEmpty { base.links }
            )
        }
        // Bundled items not covered by the remote data are appended after the merged ones
        val mergedIds = merged.map { it.id }.toSet()
        // Order follows the remote topics. distinctBy keeps the first item for each id, so when
        // two remote topics map to the same bundled id, only the earlier one survives.
        return (merged + EducationSamples.items.filter { it.id !in mergedIds }).distinctBy { it.id }
    }

    private fun parseLinks(topic: JSONObject): List<EducationLink> {
        val links = mutableListOf<EducationLink>()
        topic.optJSONArray("resources")?.let { resources ->
            for (i in 0 until resources.length()) {
                val resource = resources.optJSONObject(i) ?: continue
                // Resources of any other type are ignored.
                if (resource.optString("type") != "link") continue
                val url = resource.optString("url")
                val title = resource.optString("title")
                if (url.isBlank() || title.isBlank()) continue
                // An entry without an id gets one derived from the URL hash, so two id-less
                // entries with the same URL collapse into one at the final distinctBy.
                links += EducationLink(
                    id = resource.optString("id").ifBlank { "link-" + url.hashCode() },
                    text = title,
                    source = displaySource(resource.optString("source"), url),
                    url = url
                )
            }
        }
        // Fall back to the "links" array when no link resources were found
        if (links.isEmpty()) {
            topic.optJSONArray("links")?.let { legacyLinks ->
                for (i in 0 until legacyLinks.length()) {
                    val link = legacyLinks.optJSONObject(i) ?: continue
                    val url = link.optString("url")
                    val title = link.optString("title")
                    if (url.isBlank() || title.isBlank()) continue
                    links += EducationLink(
                        id = link.optString("id").ifBlank { "link-" + url.hashCode() },
                        text = title,
                        source = displaySource(link.optString("source"), url),
                        url = url
                    )
                }
            }
        }
        return links.distinctBy { it.id }
    }

    private fun displaySource(raw: String, url: String): String {
        val organizationKeywords = listOf("대한치매구강건강협회", "대한치매 구강건강협회", "대한치매구강보건협회", "대한치매 구강보건협회")
        // Keep only the source parts that are not the association itself
        val parts = raw.split("·")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { part -> organizationKeywords.none { part.contains(it, ignoreCase = true) } }
        // A raw value of "A·B" splits into "A" and "B" and is rejoined as "A · B".
        if (parts.isNotEmpty()) return parts.joinToString(" · ")
        // A malformed URL gives an empty host, which falls through to the generic label.
        val host = runCatching { URL(url).host.lowercase(Locale.ROOT) }.getOrDefault("")
        return when {
            host.contains("youtube.com") || host.contains("youtu.be") -> "YouTube"
            host.isNotBlank() -> host.removePrefix("www.")
            else -> "외부 자료"
        }
    }
}
