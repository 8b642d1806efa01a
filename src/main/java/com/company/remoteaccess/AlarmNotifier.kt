/*
 * Posts or removes a station's alarm notification from its live values, one per station, because
 * each uses the serial as tag with the same id.
 */
package com.company.remoteaccess

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/** Уведомление об аварии станции: одно на станцию (тег — серийный номер), снимается, когда авария прошла. */
object AlarmNotifier {
    private const val CHANNEL_ID = "alarms"
    private const val NOTIFICATION_ID = 1

    fun process(context: Context, device: Device, live: DeviceLive) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // No alarm removes this station's notification; the call does nothing if none is shown.
        if (!live.hasAlarm) {
            nm.cancel(device.serial, NOTIFICATION_ID)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(context.getString(R.string.alarm_notif_title))
            .setContentText(context.getString(R.string.alarm_notif_text, device.name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .build()
        // A repeat notify with the same tag and id replaces the shown notification, and
        // setOnlyAlertOnce keeps it from sounding again.
        nm.notify(device.serial, NOTIFICATION_ID, notification)
    }
}
