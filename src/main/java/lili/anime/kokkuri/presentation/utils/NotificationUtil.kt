/*
 * Builds and posts notifications that open a given Intent, showing the app name as the title and
 * the text as a big-text body. Both start methods go through createNotificationBuilder, which
 * creates the channel on Android O and later and picks icons by API level. Each post gets a
 * time-based id from generateNotificationId.
 */
package lili.anime.kokkuri.presentation.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import lili.anime.kokkuri.R

object NotificationUtil {
    const val NOTIFICATION_CHANNEL_ID = "576901"

    const val EXTRA_NOTIFICATION_ID = "NOTIFICATION_EXTRA_NOTIFICATION_ID"

    const val EXTRA_TYPE = "NOTIFICATION_EXTRA_TYPE"

    private const val NOTIFICATION_ID = 13334557

    /**
     * Posts under a fresh time-derived id, so separate calls normally produce separate
     * notifications.
     */
    fun startSimpleNotification(context: Context, intent: Intent, contentText: String) {
        val notificationBuilder = createNotificationBuilder(context, intent, contentText)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(generateNotificationId(), notificationBuilder.build())
    }

    fun startPriorityNotification(context: Context, intent: Intent, contentText: String) {
        val notificationBuilder = createNotificationBuilder(context, intent, contentText)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(generateNotificationId(), notificationBuilder.build())
    }

    private fun createNotificationBuilder(
        context: Context,
        intent: Intent,
        contentText: String
    ): Notification.Builder {
        // On O and later a builder needs a channel id, so the channel is registered first; older
        // versions use the channel-less constructor and get an empty string.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        } else ""

        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }

        // Lollipop and later get a drawable small icon tinted with the primary color; older
        // versions get the launcher icon plus a decoded large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.favorite)
                .setColor(ColorUtil.getMainColor())
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
        }
        builder.setContentText(contentText)
            .setContentTitle(context.getString(R.string.app_name))

        // These flags bring an existing instance of the target activity to the front instead of
        // stacking a new one when the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        builder.setStyle(Notification.BigTextStyle().bigText(contentText))
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification for an equal intent
        // share one PendingIntent, so the latest extras replace earlier ones.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.favorite)
                .setColor(ColorUtil.getMainColor())

        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
        }
        return builder
    }

    fun generateNotificationId(): Int {
        // Formats day, hour, minute and second as digits; the 25th at 14:03:07 gives 25140307. The
        // largest value, 31235959, fits in an Int. Two posts in the same second share an id, so
        // the second replaces the first.
        return SimpleDateFormat("ddHHmmss", Locale.US).format(Date()).toInt()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(context: Context): String {
        val channelId = "kokkuri_default_channel"
        val channelName = "Какое аниме посмотреть?"
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200)
        channel.setShowBadge(true)
        channel.shouldShowLights()
        channel.importance = NotificationManager.IMPORTANCE_HIGH
        val notificationService =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationService.createNotificationChannel(channel)
        return channelId
    }
}
