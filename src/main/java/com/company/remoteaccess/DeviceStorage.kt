package com.company.remoteaccess

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Станции, сохранённые на телефоне, в порядке списка. Индексы — позиции в [getDevices]. */
class DeviceStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Malformed JSON gives the devices read before the error. */
    fun getDevices(): List<Device> {
        val out = mutableListOf<Device>()
        try {
            val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(Device(o.optString("name"), o.optString("serial"), o.optString("obj")))
            }
        } catch (_: Exception) {}
        return out
    }

    fun saveDevices(devices: List<Device>) {
        val arr = JSONArray()
        for (d in devices) arr.put(JSONObject().put("name", d.name).put("serial", d.serial).put("obj", d.obj))
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun addDevice(device: Device) = saveDevices(getDevices() + device)

    /** An index outside the list changes nothing. */
    fun updateDevice(index: Int, device: Device) {
        val list = getDevices().toMutableList()
        if (index !in list.indices) return
        list[index] = device
        saveDevices(list)
    }

    fun removeDevice(index: Int) {
        val list = getDevices().toMutableList()
        if (index !in list.indices) return
        list.removeAt(index)
        saveDevices(list)
    }

    /** Names are compared trimmed; a blank or unchanged name does nothing. */
    fun renameObject(oldName: String, newName: String) {
        val o = oldName.trim()
        val n = newName.trim()
        if (o.isEmpty() || n.isEmpty() || o == n) return
        saveDevices(getDevices().map { if (it.obj.trim() == o) it.copy(obj = n) else it })
    }

    /** The object's stations stay in the list, without an object. */
    fun ungroupObject(name: String) {
        val o = name.trim()
        saveDevices(getDevices().map { if (it.obj.trim() == o) it.copy(obj = "") else it })
    }

    companion object {
        private const val PREFS = "devices_prefs"
        private const val KEY = "devices_json"
    }
}
