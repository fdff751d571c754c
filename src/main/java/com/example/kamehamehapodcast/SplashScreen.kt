package com.example.kamehamehapodcast

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app name under the podcast's logo, loaded off the main thread; without it, the name alone. */
@Composable
fun splashScreen(activity: MainActivity, pageBg: Color, onBg: Color) {
    val logo by produceState<ImageBitmap?>(null) {
        value = withContext(Dispatchers.IO) {
            runCatching { URL(serverUrl(activity.logoUrl)).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
        }
    }
    Column(Modifier.fillMaxSize().background(pageBg), Arrangement.Center, Alignment.CenterHorizontally) {
        logo?.let { Image(it, "Logo", Modifier.size(160.dp)) }
        Text(activity.getString(R.string.app_name), color = onBg)
    }
}
