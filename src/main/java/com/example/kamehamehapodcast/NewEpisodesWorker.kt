package com.example.kamehamehapodcast

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Announces the feed's titles that are not yet known in one notification; a network error asks for a retry. */
class NewEpisodesWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val text = try {
            withContext(Dispatchers.IO) { fetchFeed(inputData.getString("feed_url")!!) }
        } catch (e: IOException) {
            return Result.retry()
        }
        val prefs = applicationContext.getSharedPreferences("progress", Context.MODE_PRIVATE)
        notifyNewEpisodes(applicationContext, takeNewTitles(prefs, parseFeed(text).map { it.title }))
        return Result.success()
    }
}
