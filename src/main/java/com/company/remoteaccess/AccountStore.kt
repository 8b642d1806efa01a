/*
 * Keeps a station list, per-serial metadata (a display name and a group name, "obj") and an
 * ordered list of group names as three JSON strings in one private SharedPreferences file. Every
 * getter parses its stored string fresh, and every setter rewrites the whole value with apply().
 * Group operations read metadata and order, change both, then save both, so the group names in
 * metadata and in the order list stay in step.
 */
package com.company.remoteaccess

import android.content.Context
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Entries without a serial are skipped, and a missing path falls back to
     * AccountClient.PATH_DEVICE. If parsing fails partway, the stations read before the failure
     * are still returned.
     */
    fun getStations(): List<AccountStation> {
        val json = prefs.getString(KEY, "[]") ?: "[]"
        val out = mutableListOf<AccountStation>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val serial = o.optString("serial")
                if (serial.isEmpty()) continue
                out.add(
                    AccountStation(
                        serial = serial,
                        name = o.optString("name"),
                        isPcu = o.optBoolean("pcu", false),
                        pagePath = o.optString("path").ifEmpty { AccountClient.PATH_DEVICE }
                    )
                )
            }
        } catch (_: Exception) {
            // JSON invalido: mantem o que ja foi lido
        }
        return out
    }

    /**
     * Replaces the whole stored list without removing duplicates.
     */
    fun saveStations(stations: List<AccountStation>) {
        val arr = JSONArray()
        for (s in stations) {
            arr.put(
                JSONObject().apply {
                    put("serial", s.serial)
                    put("name", s.name)
                    put("pcu", s.isPcu)
                    put("path", s.pagePath)
                }
            )
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun clear() { prefs.edit().remove(KEY).apply() }

    // Definicao: Metadado livre atrelado ao numero de serie da estacao.
    data class Meta(val name: String = "", val obj: String = "") {
        /**
         * setMeta uses this to delete the serial's entry instead of storing blanks.
         */
        fun isEmpty() = name.isBlank() && obj.isBlank()
    }

    /**
     * A value that is not an object stops parsing, but the entries read before it are kept.
     */
    fun getMeta(): Map<String, Meta> {
        val json = prefs.getString(KEY_META, "{}") ?: "{}"
        val out = mutableMapOf<String, Meta>()
        try {
            val root = JSONObject(json)
            val keys = root.keys()
            while (keys.hasNext()) {
                val serial = keys.next()
                val o = root.getJSONObject(serial)
                out[serial] = Meta(o.optString("n"), o.optString("o"))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Values are stored trimmed. A group name not yet in the order is appended to it, so with
     * order [A], setting obj " B " saves obj "B" and order [A, B].
     */
    fun setMeta(serial: String, meta: Meta) {
        val all = getMeta().toMutableMap()
        if (meta.isEmpty()) all.remove(serial)
        else all[serial] = Meta(meta.name.trim(), meta.obj.trim())
        saveMeta(all)
        // jamais deixa o objeto morrer de inanicao da ordenacao
        val o = meta.obj.trim().takeIf { it.isNotEmpty() }
        if (o != null) {
            val order = getObjectOrder().toMutableList()
            if (o !in order) {
                order.add(o)
                saveObjectOrder(order)
            }
        }
    }

    private fun saveMeta(all: Map<String, Meta>) {
        val root = JSONObject()
        for ((s, m) in all) {
            root.put(s, JSONObject().put("n", m.name).put("o", m.obj))
        }
        prefs.edit().putString(KEY_META, root.toString()).apply()
    }

    // ordem das gavetas
    fun getObjectOrder(): List<String> {
        // Blank entries are dropped, and invalid JSON gives an empty list.
        val json = prefs.getString(KEY_ORDER, "[]") ?: "[]"
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
        } catch (_: Exception) { emptyList() }
    }

    fun saveObjectOrder(order: List<String>) {
        val arr = JSONArray()
        // distinct() keeps the first occurrence, so renaming A to an existing B turns [A, B] into
        // [B, B] and saves it as [B].
        order.distinct().forEach { arr.put(it) }
        prefs.edit().putString(KEY_ORDER, arr.toString()).apply()
    }

    // renomeia uma gaveta mantendo a associacao
    fun renameObject(oldName: String, newName: String) {
        val o = oldName.trim()
        val n = newName.trim()
        // Blank names, or a rename to the same name, change nothing.
        if (o.isEmpty() || n.isEmpty() || o == n) return
        // Stored group names are compared trimmed, so " A" also matches "A".
        val all = getMeta().mapValues { (_, m) ->
            if (m.obj.trim() == o) m.copy(obj = n) else m
        }
        saveMeta(all)
        saveObjectOrder(getObjectOrder().map { if (it == o) n else it })
    }

    // tira as estacoes da gaveta e remove a gaveta da ordem
    fun ungroupObject(name: String) {
        val o = name.trim()
        // Stations left with neither a name nor a group lose their metadata entry entirely.
        val all = getMeta().mapValues { (_, m) ->
            if (m.obj.trim() == o) m.copy(obj = "") else m
        }.filterValues { !it.isEmpty() }
        saveMeta(all)
        saveObjectOrder(getObjectOrder().filter { it != o })
    }

    // troca a gaveta com a vizinha na ordem recebida e salva essa ordem
    fun moveObject(name: String, up: Boolean, effectiveOrder: List<String>) {
        val order = effectiveOrder.toMutableList()
        // The caller's list, not the stored one, is swapped and saved. For example, [A, B, C] with
        // B moved up saves [B, A, C].
        val idx = order.indexOf(name.trim())
        if (idx < 0) return
        val j = if (up) idx - 1 else idx + 1
        // Moving the first group up, or the last one down, does nothing.
        if (j < 0 || j >= order.size) return
        Collections.swap(order, idx, j)
        saveObjectOrder(order)
    }

    companion object {
        private const val PREFS = "account_prefs"
        private const val KEY = "stations_json"
        private const val KEY_META = "stations_meta"
        private const val KEY_ORDER = "objects_order"
    }
}
