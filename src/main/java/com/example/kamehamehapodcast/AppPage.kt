package com.example.kamehamehapodcast

/** The pages that the drawer offers, with their drawer labels. */
enum class AppPage(val label: String) { Episodes("Episoden"), Settings("Einstellungen") }
