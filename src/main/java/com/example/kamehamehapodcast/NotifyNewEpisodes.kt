/*
 * Builds the single notification that both NewEpisodesWorker and refreshEpisodes raise for new
 * titles, listing them comma-separated.
 */
package com.example.kamehamehapodcast

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.*

/** Raises one notification naming the new episodes, on its own channel; a tap opens MainActivity. */
fun notifyNewEpisodes(context: Context, titles: List<String>) {
    // An empty list raises nothing, so callers can pass takeNewTitles' result unchecked, including
    // its empty result on the first run.
    if (titles.isEmpty()) return
    val manager = NotificationManagerCompat.from(context)
    // Creating a channel that already exists leaves it unchanged, so this runs on every call;
    // notify needs the channel on newer Android versions.
    manager.createNotificationChannel(NotificationChannelCompat
        .Builder("new_episodes", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Neue Folgen").build())
    val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    // The fixed id 1 makes a later call replace the earlier notification; for example, titles
    // Folge 4 and Folge 5 read "Folge 4, Folge 5".
    manager.notify(1, NotificationCompat.Builder(context, "new_episodes").setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Neue Folgen").setContentText(titles.joinToString(", ")).setContentIntent(open).setAutoCancel(true).build())
}
