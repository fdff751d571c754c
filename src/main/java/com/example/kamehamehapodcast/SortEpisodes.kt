package com.example.kamehamehapodcast

import androidx.compose.runtime.MutableState

/** Fills episodesSorted by date in the chosen order; the source list stays as it is. */
suspend fun sortEpisodes(
    sortOrder: MutableState<SortOrder>,
    episodes: MutableState<List<Episode>>,
    episodesSorted: MutableState<List<Episode>>
) {
    val byDate = episodes.value.sortedBy { it.date }
    episodesSorted.value = if (sortOrder.value == SortOrder.NewToOld) byDate.reversed() else byDate
}
