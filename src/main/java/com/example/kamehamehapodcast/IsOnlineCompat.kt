package com.example.kamehamehapodcast

import android.content.Context
import android.net.ConnectivityManager

/** True while the active network is connected; this API works on every version. */
@Suppress("DEPRECATION")
fun isOnlineCompat(context: Context): Boolean =
    context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
