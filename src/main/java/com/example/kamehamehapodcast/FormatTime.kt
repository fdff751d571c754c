package com.example.kamehamehapodcast

/** Milliseconds as m:ss, minutes unbounded, so a long episode reads 75:03. */
fun formatTime(ms: Int): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
