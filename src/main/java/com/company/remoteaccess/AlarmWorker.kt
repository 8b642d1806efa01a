package com.company.remoteaccess

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Фоновый опрос («alarm_poll»): читает каждую сохранённую станцию, как обновление вкладки «Устройства». */
class AlarmWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val liveStore = LiveDataStore(applicationContext)
        for (d in DeviceStorage(applicationContext).getDevices()) {
            // A failed fetch keeps the stored values, as in DevicesFragment.refreshAll.
            val data = try { PoolFetcher.fetch(d.serial) } catch (e: Exception) { null } ?: continue
            liveStore.put(d.serial, data)
            AlarmNotifier.process(applicationContext, d, data)
        }
        return Result.success()
    }
}
