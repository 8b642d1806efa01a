/*
 * Shows a flat list of object headers, a divider and station cards, built elsewhere as Row values
 * and replaced whole by submit. Each card reads its live values from the shared liveMap at bind
 * time, so notifyForSerial after a map change redraws just that card. canSwap and moveRow let a
 * drag change the order of stations within one object, and deviceOrder reads the new order back
 * out.
 */
package com.company.remoteaccess

import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

/**
 * Список станций обеих вкладок: заголовки объектов, разделитель и строки станций с показаниями
 * из [liveMap] (карта общая с фрагментом и меняется только в главном потоке).
 */
class DeviceAdapter(
    rows: List<Row>,
    private val liveMap: Map<String, DeviceLive>,
    private val onClick: (Device) -> Unit,
    private val onItemLongClick: (Device) -> Unit,
    private val onObjectLongClick: (String) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class Row {
        data class Header(val obj: String) : Row()
        data class Dev(val device: Device, val grouped: Boolean) : Row()
        object Divider : Row()
    }

    /**
     * A mutable copy, so moves and submit never touch the caller's list.
     */
    private val rows = rows.toMutableList()

    fun submit(rows: List<Row>) {
        this.rows.clear()
        this.rows.addAll(rows)
        // Every row is redrawn, since the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    fun notifyForSerial(serial: String) {
        val pos = positionOfSerial(serial)
        // A serial not in the rows gives -1 and no redraw.
        if (pos >= 0) notifyItemChanged(pos)
    }

    fun isDeviceRow(position: Int): Boolean = rows.getOrNull(position) is Row.Dev

    /** A station moves only among the stations of its own group (the same trimmed object). */
    fun canSwap(from: Int, to: Int): Boolean {
        val a = rows.getOrNull(from) as? Row.Dev ?: return false
        val b = rows.getOrNull(to) as? Row.Dev ?: return false
        // For example, objects "A " and "A" match; a header or the divider on either side gives
        // false.
        return a.device.obj.trim() == b.device.obj.trim()
    }

    fun moveRow(from: Int, to: Int) {
        // The row is taken out and put back at to: moving 0 to 2 in A, B, C gives B, C, A.
        rows.add(to, rows.removeAt(from))
        notifyItemMoved(from, to)
    }

    /** The stations in the order the rows now show. */
    fun deviceOrder(): List<Device> = rows.filterIsInstance<Row.Dev>().map { it.device }

    fun positionOfSerial(serial: String): Int = rows.indexOfFirst { it is Row.Dev && it.device.serial == serial }

    override fun getItemCount(): Int = rows.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Header -> R.layout.item_object_header
        Row.Divider -> R.layout.item_divider
        is Row.Dev -> R.layout.item_device
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        when (val row = rows[position]) {
            is Row.Header -> {
                v.findViewById<TextView>(R.id.tvObject).text = row.obj
                // A long press on the header hands its object, as shown, to the fragment's menu.
                v.setOnLongClickListener { onObjectLongClick(row.obj); true }
            }
            Row.Divider -> Unit
            is Row.Dev -> bindDevice(v, row)
        }
    }

    private fun bindDevice(v: View, row: Row.Dev) {
        val ctx = v.context
        fun color(res: Int) = ContextCompat.getColor(ctx, res)
        val d = row.device
        val live = liveMap[d.serial]
        (v as MaterialCardView).setCardBackgroundColor(color(if (row.grouped) R.color.card_group else R.color.card_normal))
        v.findViewById<TextView>(R.id.tvName).text = d.name
        v.findViewById<TextView>(R.id.tvSerial).text = "${ctx.getString(R.string.serial_prefix)} ${d.serial}"
        v.findViewById<View>(R.id.alarmDot).visibility = if (live?.hasAlarm == true) View.VISIBLE else View.GONE

        // Blue: nothing read yet; green: data of the last FRESH_MS; red: older.
        val tvFresh = v.findViewById<TextView>(R.id.tvFreshness)
        // 0 when there are no live values or no time in them.
        val ts = live?.lastDataMs ?: 0L
        val now = System.currentTimeMillis()
        // Times are shown to the minute, such as "5 minutes ago"; no time shows NO_VALUE.
        tvFresh.text = if (ts > 0) DateUtils.getRelativeTimeSpanString(ts, now, DateUtils.MINUTE_IN_MILLIS) else NO_VALUE
        val dot = when {
            ts <= 0 -> R.color.dot_blue
            // FRESH_MS is 15 minutes: data from 10 minutes ago is green, from 20 minutes ago red.
            now - ts <= FRESH_MS -> R.color.dot_green
            else -> R.color.dot_red
        }
        TextViewCompat.setCompoundDrawableTintList(tvFresh, ColorStateList.valueOf(color(dot)))

        // Temperature always comes first. A PCU then adds filter, heating and an optional status,
        // for at most four columns. Any other station adds pH, Rx, an optional Cl and flow, for at
        // most five.
        val columns = mutableListOf(Triple("T, °C", live?.temp, R.color.param_t))
        if (live?.isPcu == true) {
            columns += Triple("Фильтр", onOff(live.filter), R.color.param_flow)
            columns += Triple("Нагрев", onOff(live.heat), R.color.param_t)
            if (live.status != null) columns += Triple("Статус", live.status, R.color.param_muted)
        } else {
            columns += Triple("pH", live?.ph, R.color.param_ph)
            columns += Triple("Rx", live?.rx, R.color.param_rx)
            // Cl shows unless showCl is false, so it also shows before any live values are read.
            if (live?.showCl != false) columns += Triple("Cl", live?.cl, R.color.param_cl)
            columns += Triple("Поток", live?.flow, R.color.param_flow)
        }
        val minWidth = ctx.resources.getDimensionPixelSize(R.dimen.param_col_min)
        val statusWidth = ctx.resources.getDimensionPixelSize(R.dimen.param_status_min)
        // Five fixed column slots: slots without a column are hidden, the others get label, value
        // and colour.
        for (i in 0 until 5) {
            val col = v.findViewById<View>(COLS[i])
            val c = columns.getOrNull(i)
            col.visibility = if (c == null) View.GONE else View.VISIBLE
            if (c == null) continue
            col.minimumWidth = if (c.first == "Статус") statusWidth else minWidth
            v.findViewById<TextView>(LABELS[i]).apply { text = c.first; setTextColor(color(c.third)) }
            v.findViewById<TextView>(VALUES[i]).apply {
                text = c.second ?: NO_VALUE
                // A missing value shows NO_VALUE in the muted colour.
                setTextColor(color(if (c.second == null) R.color.param_muted else c.third))
            }
        }
        v.setOnClickListener { onClick(d) }
        v.setOnLongClickListener { onItemLongClick(d); true }
    }

    /**
     * null stays null, so an unknown state shows as a missing value.
     */
    private fun onOff(b: Boolean?): String? = b?.let { if (it) "ВКЛ" else "ВЫКЛ" }

    companion object {
        private const val NO_VALUE = "—"
        private const val FRESH_MS = 15 * 60_000L
        private val COLS = intArrayOf(R.id.col1, R.id.col2, R.id.col3, R.id.col4, R.id.col5)
        private val LABELS = intArrayOf(R.id.tvLbl1, R.id.tvLbl2, R.id.tvLbl3, R.id.tvLbl4, R.id.tvLbl5)
        private val VALUES = intArrayOf(R.id.tvVal1, R.id.tvVal2, R.id.tvVal3, R.id.tvVal4, R.id.tvVal5)
    }
}
