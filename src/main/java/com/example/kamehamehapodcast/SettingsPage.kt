package com.example.kamehamehapodcast

import android.content.SharedPreferences
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One switch a setting, saved under the key MainActivity reads; notifications also (un)schedule the worker. */
@Composable
fun settingsPage(
    activity: MainActivity,
    prefs: SharedPreferences,
    onBg: Color,
    autoplayEnabled: MutableState<Boolean>,
    isDarkMode: MutableState<Boolean>,
    notifyNew: MutableState<Boolean>
) {
    listOf(
        Triple("Autoplay", autoplayEnabled, "autoplay_enabled"),
        Triple("Dunkles Design", isDarkMode, "dark_mode"),
        Triple("Benachrichtigung bei neuen Folgen", notifyNew, "notify_new")
    ).forEach { (label, state, key) ->
        Row(Modifier.toggleable(state.value) {
            state.value = it
            prefs.edit().putBoolean(key, it).apply()
            if (key == "notify_new") activity.scheduleRssWorker(it)
        }.padding(16.dp, 8.dp)) {
            Text(label, Modifier.weight(1f), onBg)
            Switch(state.value, null)
        }
    }
}
