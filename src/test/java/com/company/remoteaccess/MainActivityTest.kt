/*
 * Launches MainActivity once and checks three things. There are two tabs with their fragments,
 * POST_NOTIFICATIONS is requested, and the unique work "alarm_poll" is enqueued once with
 * AlarmWorker's class name among its tags.
 */
package com.company.remoteaccess

import android.Manifest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppHost() {

    @Test
    fun startShowsBothTabsAsksForNotificationsAndSchedulesAlarmPoll() {
        val activity = launchMain()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertEquals(activity.getString(R.string.tab_account), tabs.getTabAt(0)!!.text)
        assertEquals(activity.getString(R.string.tab_devices), tabs.getTabAt(1)!!.text)
        assertTrue(activity.tab(0) is AccountFragment)
        assertTrue(activity.tab(1) is DevicesFragment)

        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        // get() waits on the future; AppHost gave WorkManager an executor that runs tasks at once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alarm_poll").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        assertTrue(work[0].tags.contains(AlarmWorker::class.java.name))
    }
}
