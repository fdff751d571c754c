package com.example.kamehamehapodcast

import java.net.URL

/** Blocks while it loads the feed's text; a network or HTTP error throws an IOException. */
fun fetchFeed(url: String): String = URL(serverUrl(url)).readText()
