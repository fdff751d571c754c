package com.example.kamehamehapodcast

/** Points a server address at the origin that the system property podcast.server names, if set (runs, tests). */
fun serverUrl(url: String): String =
    System.getProperty("podcast.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
