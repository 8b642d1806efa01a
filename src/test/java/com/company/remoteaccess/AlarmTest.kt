/*
 * Checks alarm notifications from two paths: the devices tab's repeating refresh and AlarmWorker,
 * which MainActivity enqueues. Both read the saved stations from standIn's server, store the
 * readings in LiveDataStore and post one notification per station in alarm. Here only "Детский"
 * (2100002) starts in alarm. pollAndWait advances the main looper's clock so delayed refreshes
 * posted on it run, then waits for the background fetch.
 */
package com.company.remoteaccess

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlarmTest : AppHost() {
    private val kids = Device("Детский", "2100002")
    private val wave = Device("Волна", "2100001")
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun pollAndWait(done: () -> Boolean) {
        // Sixty-one seconds of looper time let the refresh work posted with a delay on the main
        // looper come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor(done)
    }

    @Test
    fun devicesTabRefreshPostsOneNotificationPerAlarmedStationAndRemovesItWhenCleared() {
        val activity = launchMain()
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        DeviceStorage(app).saveDevices(listOf(kids, wave))
        // Waits until wave's readings are stored and a notification is posted, so both stations
        // were read.
        pollAndWait { LiveDataStore(app).get(wave.serial) != null && notifications.isNotEmpty() }
        assertEquals(1, notifications.size)
        assertEquals(activity.getString(R.string.alarm_notif_text, "Детский"), text(notifications[0]))

        standIn.stations[kids.serial]!!.readings["temp"] = "26.5"
        pollAndWait { LiveDataStore(app).get(kids.serial)!!.temp == "26.5" }
        // A new reading for a station still in alarm leaves a single notification, not a second
        // one.
        assertEquals(1, notifications.size)

        // A fetch of an earlier poll may still finish after the next poll's; every poll reads the station again.
        standIn.stations[kids.serial]!!.readings["alarm"] = "no"
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); notifications.isEmpty() }
    }

    @Test
    fun alarmWorkerReadsEverySavedStationStoresItAndNotifies() {
        // Saved before the activity is created, so the worker enqueued at start reads both
        // stations.
        DeviceStorage(app).saveDevices(listOf(wave, kids))
        // MainActivity enqueues alarm_poll; WorkManager runs its first period at once (the tabs'
        // own fetches start later, with their views).
        Robolectric.buildActivity(MainActivity::class.java).create()
        waitFor { LiveDataStore(app).get(kids.serial) != null && LiveDataStore(app).get(wave.serial) != null }
        assertTrue(LiveDataStore(app).get(kids.serial)!!.hasAlarm)
        assertFalse(LiveDataStore(app).get(wave.serial)!!.hasAlarm)
        assertEquals("27.5", LiveDataStore(app).get(wave.serial)!!.temp)
        // Only the alarmed station gets a notification; wave's readings are stored without one.
        assertEquals(listOf(app.getString(R.string.alarm_notif_text, "Детский")), notifications.map(::text))
    }
}
