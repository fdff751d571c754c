package com.example.kamehamehapodcast

/**
 * Points an address of the podcast's server at the origin that the system property
 * podcast.server names (runs and tests on this machine); unset, the address stays as given.
 */
fun serverUrl(url: String): String =
    System.getProperty("podcast.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
