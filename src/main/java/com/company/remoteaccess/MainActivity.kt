/*
 * Shows two tab pages, account and devices, that switch only by tapping a tab. On each creation it
 * also asks for notification permission where needed and registers a background polling job.
 * Because the job is unique under one name with the KEEP policy, repeated onCreate calls from
 * rotation or relaunch leave an existing schedule running instead of restarting its period.
 */
package com.company.remoteaccess

import android.os.Build
import android.os.Bundle
import android.Manifest

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val pager = findViewById<ViewPager2>(R.id.pager)

        // Position 0 is the account page; with a count of 2, only position 1 reaches the else
        // branch.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> AccountFragment()
                else -> DevicesFragment()
            }
        }

        // Horizontal swipe disabled — вкладки переключаются только по нажатию.
        pager.isUserInputEnabled = false
        pager.offscreenPageLimit = 1  // пред-создаём Devices

        // attach needs the pager's adapter to be set already, which is why this comes after the
        // adapter assignment.
        TabLayoutMediator(tabLayout, pager) { tab, position ->
            tab.text = getString(if (position == 0) R.string.tab_account else R.string.tab_devices)
        }.attach()

        requestNotificationPermission()
        scheduleAlarmWorker()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2002
            )
        }
    }

    private fun scheduleAlarmWorker() {
        // The worker runs only while a network connection is available and is deferred otherwise.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(AlarmWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "alarm_poll",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
