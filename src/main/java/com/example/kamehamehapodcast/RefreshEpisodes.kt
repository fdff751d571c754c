package com.example.kamehamehapodcast

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the feed when online and keeps its text, which fills the list offline or after a network
 * error; unknown titles are marked NEU for 7 days and, with notifyNew on, announced as the worker does.
 */
suspend fun refreshEpisodes(
    activity: MainActivity,
    prefs: SharedPreferences,
    isOnline: MutableState<Boolean>,
    episodes: MutableState<List<Episode>>,
    newUntil: MutableState<Map<String, Long>>,
    notifyNew: MutableState<Boolean>,
    progressMap: MutableState<Map<String, Int>>,
    durationMap: MutableState<Map<String, Int>>
) {
    isOnline.value = isOnlineCompat(activity)
    val online = isOnline.value
    val list = withContext(Dispatchers.IO) {
        val loaded = if (online) runCatching { fetchFeed(activity.rssFeedUrl) }.getOrNull() else null
        if (loaded != null) prefs.edit().putString("feed_text", loaded).apply()
        (loaded ?: prefs.getString("feed_text", null))?.let { parseFeed(it) }
    } ?: return
    val now = System.currentTimeMillis()
    val fresh = takeNewTitles(prefs, list.map { it.title })
    prefs.edit().apply { fresh.forEach { putLong("new_until_$it", now + 7 * 86_400_000L) } }.apply()
    if (notifyNew.value) notifyNewEpisodes(activity, fresh)
    newUntil.value = list.associate { it.title to prefs.getLong("new_until_${it.title}", 0L) }.filterValues { it > now }
    progressMap.value = list.associate { it.title to prefs.getInt("progress_${it.title}", 0) }
    durationMap.value = list.associate { it.title to prefs.getInt("duration_${it.title}", 0) }
    episodes.value = list
}
