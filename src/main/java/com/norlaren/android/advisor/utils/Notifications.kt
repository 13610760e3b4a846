/*
 * Builds the persistent, minimum-priority notification, registering its channel first on Android O
 * and later; tapping it opens SettingsActivity.
 */
package com.norlaren.android.advisor.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.activity.SettingsActivity

/**
 * The two notification ids must differ, or posting one notification replaces the other.
 */
const val NOTIFICATION_ID_RATE_APP = 0x1
const val NOTIFICATION_ID_ONGOING = 0x2

private const val CHANNEL_ONGOING_ID = "ongoing"

fun ongoingNotification(context: Context): Notification {
    // On O and later a notification needs a registered channel, so the channel is created on every
    // build; repeating the call with the same id does not add a second channel.
    initChannel(context)

    return NotificationCompat.Builder(context, CHANNEL_ONGOING_ID)
            .setOngoing(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setContentTitle(context.getString(R.string.notif_ongoing_title))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(context.openAppPendingIntent())
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            .setSmallIcon(R.drawable.icon_notification)
            .build()
}

/**
 * Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent is reused with
 * its extras replaced instead of a new one being made.
 */
private fun Context.openAppPendingIntent(): PendingIntent =
        PendingIntent.getActivity(this, 0, openAppIntent(), PendingIntent.FLAG_UPDATE_CURRENT)

/**
 * CLEAR_TOP finishes any activities above an existing SettingsActivity in the task, so that
 * instance comes to the front.
 */
private fun Context.openAppIntent(): Intent =
        Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

private fun initChannel(context: Context) {
    // Notification channels exist only from API 26; earlier builds skip registration.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ONGOING_ID,
                    context.getString(R.string.notifChannel_ongoing),
                    NotificationManager.IMPORTANCE_NONE))
}
