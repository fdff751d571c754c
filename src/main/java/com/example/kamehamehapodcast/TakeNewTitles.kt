package com.example.kamehamehapodcast

import android.content.SharedPreferences

/** Returns the titles not known yet and remembers all; before any title is kept, none is new. */
fun takeNewTitles(prefs: SharedPreferences, titles: List<String>): List<String> {
    val known = prefs.getStringSet("known_titles", null)
    prefs.edit().putStringSet("known_titles", known.orEmpty() + titles).apply()
    return if (known == null) emptyList() else titles - known
}
