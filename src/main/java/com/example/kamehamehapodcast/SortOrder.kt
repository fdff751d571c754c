package com.example.kamehamehapodcast

/** The two orders of the episode list, by publication date. */
enum class SortOrder(val label: String) { NewToOld("Neueste zuerst"), OldToNew("Älteste zuerst") }
