/*
 * When the activity reports notification permission as denied, shows a long snackbar explaining
 * that notifications are needed for the player controls. If the user taps its action, it opens the
 * system notification settings for this app.
 */
package com.example.kamehamehapodcast

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showNotificationSnackbar(
    activity: MainActivity,
    snackbarHostState: SnackbarHostState
) {
    if (activity.notificationPermissionDenied.value) {
        // showSnackbar suspends until the snackbar is dismissed, times out or has its action
        // tapped, so this function returns only after one of those happens.
        val res = snackbarHostState.showSnackbar(
            message = "Benachrichtigungen sind für die Player-Steuerung in der Statusleiste nötig.",
            actionLabel = "EINSTELLUNGEN",
            withDismissAction = true,
            duration = SnackbarDuration.Long
        )

        if (res == SnackbarResult.ActionPerformed) {
            // The per-app notification settings screen exists from Android 8 (API 26). Older
            // versions fall back to the app's details page, addressed by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            activity.packageName
                        )
                    }
                )
            } else {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
        }
    }
}
