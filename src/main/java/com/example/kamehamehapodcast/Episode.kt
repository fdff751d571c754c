package com.example.kamehamehapodcast

/** A feed item; the title keys every saved map, date is the pubDate in epoch ms (0 if none). */
data class Episode(val title: String, val url: String, val date: Long)
