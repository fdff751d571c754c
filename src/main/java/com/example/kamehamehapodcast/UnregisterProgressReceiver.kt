package com.example.kamehamehapodcast

/** Unregisters the receiver kept in activity.broadcastReceiver, once. */
fun unregisterProgressReceiver(activity: MainActivity) {
    activity.broadcastReceiver?.let { activity.unregisterReceiver(it) }
    activity.broadcastReceiver = null
}
