/*
 * Caches the latest DeviceLive snapshot for each serial in private SharedPreferences as one JSON
 * string. put flattens the fields to short keys, storing null strings as "" and nullable booleans
 * as 1, 0 or -1. get reverses that mapping. So a stored empty string comes back as null, and any
 * integer other than 1 or 0 comes back as null.
 */
package com.company.remoteaccess

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class LiveDataStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(serial: String): DeviceLive? {
        // A serial that has never been stored returns null before any parsing.
        val str = prefs.getString(key(serial), null) ?: return null
        // Corrupt or non-JSON content also yields null instead of throwing, so callers treat it
        // like a missing entry.
        return try {
            val o = JSONObject(str)
            DeviceLive(
                ph = o.optString("ph").takeIf { it.isNotEmpty() },
                rx = o.optString("rx").takeIf { it.isNotEmpty() },
                cl = o.optString("cl").takeIf { it.isNotEmpty() },
                lastDataMs = o.optLong("ts", 0L),
                hasAlarm = o.optBoolean("al", false),
                temp = o.optString("t").takeIf { it.isNotEmpty() },
                isPcu = o.optBoolean("pcu", false),
                filter = triBool(o.optInt("flt", -1)),
                heat = triBool(o.optInt("ht", -1)),
                flow = o.optString("fl").takeIf { it.isNotEmpty() },
                showCl = o.optBoolean("scl", true),
                uptime = o.optString("up").takeIf { it.isNotEmpty() }
            )
        } catch (_: Exception) { null }
    }

    fun put(serial: String, live: DeviceLive) {
        val o = JSONObject()
        o.put("ph", live.ph ?: "")
        o.put("rx", live.rx ?: "")
        o.put("cl", live.cl ?: "")
        o.put("ts", live.lastDataMs)
        o.put("al", live.hasAlarm)
        o.put("t", live.temp ?: "")
        o.put("pcu", live.isPcu)
        o.put("flt", triInt(live.filter))
        o.put("ht", triInt(live.heat))
        o.put("fl", live.flow ?: "")
        o.put("scl", live.showCl)
        o.put("up", live.uptime ?: "")
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after this sees the new value.
        prefs.edit().putString(key(serial), o.toString()).apply()
    }

    private fun triInt(b: Boolean?): Int = when (b) {
        true -> 1
        false -> 0
        null -> -1
    }

    /**
     * Inverse of triInt; for example -1, or an unexpected 7, both become null.
     */
    private fun triBool(i: Int): Boolean? = when (i) {
        1 -> true
        0 -> false
        else -> null
    }

    /**
     * Serial "A1" is stored under "live_A1".
     */
    private fun key(serial: String) = "live_$serial"

    companion object {
        private const val PREFS = "live_data_prefs"
    }
}
