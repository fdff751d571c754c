package com.example.kamehamehapodcast

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Lets the splash show briefly, then hides it; a cancelled caller leaves it as it is. */
suspend fun hideSplash(showSplash: MutableState<Boolean>) {
    delay(1500)
    showSplash.value = false
}
