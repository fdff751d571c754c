package com.example.kamehamehapodcast

import android.content.Context
import java.io.File

/** An episode's download: the app's external Podcasts folder, the title with unsafe characters replaced. */
fun episodeFile(context: Context, title: String): File =
    File(context.getExternalFilesDir("Podcasts"), title.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".mp3")
