/*
 * Shows the stored devices as a list grouped under object headers, keeps their live data current,
 * and lets the user add, edit, delete, connect to and reorder devices and objects. Rows always
 * come from storage.getDevices() via buildRows, so the stored list order is the display order, and
 * every edit writes storage first and then calls refresh. refreshAll fetches each device on a
 * worker pool and saves the result to liveStore. It then posts back to the main thread to update
 * liveMap and notify the adapter. pollRunnable repeats this every minute while the fragment is
 * resumed, and lifecycle callbacks remove it.
 */
package com.company.remoteaccess

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class DevicesFragment : Fragment() {

    private lateinit var storage: DeviceStorage
    private lateinit var liveStore: LiveDataStore
    private lateinit var adapter: DeviceAdapter
    private lateinit var emptyView: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Last known live data per serial, handed to the adapter at construction; only touched on the
     * main thread, each change followed by notifyForSerial for that serial.
     */
    private val liveMap = HashMap<String, DeviceLive>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A var so onResume can replace a pool that onDestroy shut down, since submitting to a
     * shut-down executor throws; four threads cap concurrent fetches, and the rest queue.
     */
    private var executor: ExecutorService = Executors.newFixedThreadPool(4)

    /**
     * Reschedules itself after each run, so one post starts an endless loop that only
     * removeCallbacks stops.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            refreshAll(showProgress = false)
            mainHandler.postDelayed(this, POLL_INTERVAL)
        }
    }

    companion object {
        /**
         * Milliseconds, so polling runs once a minute.
         */
        private const val POLL_INTERVAL = 60_000L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_devices, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        storage = DeviceStorage(requireContext())
        liveStore = LiveDataStore(requireContext())

        emptyView = view.findViewById(R.id.tvEmpty)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00ADEF"))
        // A manual pull passes showProgress = true, so refreshAll clears the spinner when the last
        // fetch reports back.
        swipeRefresh.setOnRefreshListener { refreshAll(showProgress = true) }

        liveMap.clear()
        // Seeds liveMap from persisted data so rows show last known values before any fetch;
        // devices with nothing stored simply have no entry.
        for (d in storage.getDevices()) liveStore.get(d.serial)?.let { liveMap[d.serial] = it }

        recycler = view.findViewById(R.id.recyclerView)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        adapter = DeviceAdapter(
            rows = buildRows(),
            liveMap = liveMap,
            onClick = { device -> connectToDevice(device) },
            onItemLongClick = { device -> showItemMenu(device) },
            onObjectLongClick = { obj -> showObjectMenu(obj) }
        )
        recycler.adapter = adapter
        // Must follow the recycler and adapter setup, because the drag helper attaches to the
        // recycler and queries the adapter.
        setupDragAndDrop()

        view.findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener { showAddEditDialog(null) }
        // Also sets the empty-state visibility, which the adapter construction alone does not.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        if (executor.isShutdown) executor = Executors.newFixedThreadPool(4)
        // Removing before posting keeps a repeated onResume from starting a second poll loop; the
        // post runs a fetch right away.
        mainHandler.removeCallbacks(pollRunnable)
        mainHandler.post(pollRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Only stops scheduling; fetches already submitted still finish, and their posted
        // callbacks check the view.
        mainHandler.removeCallbacks(pollRunnable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mainHandler.removeCallbacks(pollRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacks(pollRunnable)
        executor.shutdownNow()
    }

    private fun refresh() {
        // adapter and emptyView belong to the view, so nothing is done without one.
        if (view == null) return
        adapter.submit(buildRows())
        emptyView.visibility = if (storage.getDevices().isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Groups by trimmed object name in order of first appearance. Example: A("Home"), B(""), C("
     * Home "), D("Shop") gives Header Home, A, C, Header Shop, D, Divider, B.
     */
    private fun buildRows(): List<DeviceAdapter.Row> {
        val devices = storage.getDevices()
        val rows = mutableListOf<DeviceAdapter.Row>()
        val objects = devices.map { it.obj.trim() }.filter { it.isNotEmpty() }.distinct()
        for (obj in objects) {
            rows.add(DeviceAdapter.Row.Header(obj))
            for (d in devices.filter { it.obj.trim() == obj }) {
                rows.add(DeviceAdapter.Row.Dev(d, grouped = true))
            }
        }
        val ungrouped = devices.filter { it.obj.trim().isEmpty() }
        // The divider appears only when both grouped and ungrouped devices exist.
        if (objects.isNotEmpty() && ungrouped.isNotEmpty()) rows.add(DeviceAdapter.Row.Divider)
        for (d in ungrouped) rows.add(DeviceAdapter.Row.Dev(d, grouped = false))
        return rows
    }

    private fun refreshAll(showProgress: Boolean) {
        if (view == null) return
        val devices = storage.getDevices()
        if (devices.isEmpty()) {
            if (showProgress) swipeRefresh.isRefreshing = false
            return
        }
        val appCtx = requireContext().applicationContext
        // Counts down once per device whether its fetch succeeded or not, so the spinner stops
        // after the last one.
        val pending = AtomicInteger(devices.size)
        for (d in devices) {
            val serial = d.serial
            executor.submit {
                // Any exception becomes null: that device is skipped for storage, alarms and UI,
                // and keeps its previous live data.
                val data = try { PoolFetcher.fetch(serial) } catch (e: Exception) { null }
                if (data != null) {
                    // Saving and alarm processing run on the worker thread with the application
                    // context, so they do not depend on the fragment still having a view.
                    liveStore.put(serial, data)
                    AlarmNotifier.process(appCtx, d, data)
                }
                mainHandler.post {
                    // The view may be gone by the time this runs on the main thread.
                    if (view == null) return@post
                    if (data != null) {
                        liveMap[serial] = data
                        adapter.notifyForSerial(serial)
                    }
                    // Poll runs pass showProgress = false and never touch the spinner.
                    if (pending.decrementAndGet() == 0 && showProgress) swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    // ==================== Перетаскивание ====================

    private fun setupDragAndDrop() {
        val callback = object : ItemTouchHelper.Callback() {
            // Only device rows can be dragged, and only vertically; headers and dividers report no
            // movement.
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
                makeMovementFlags(if (adapter.isDeviceRow(vh.bindingAdapterPosition)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)

            override fun onMove(rv: RecyclerView, src: RecyclerView.ViewHolder, tgt: RecyclerView.ViewHolder): Boolean {
                val from = src.bindingAdapterPosition
                val to = tgt.bindingAdapterPosition
                if (!adapter.isDeviceRow(to)) return false
                // canSwap decides which device moves the adapter allows; a refused move leaves the
                // rows as they were.
                if (!adapter.canSwap(from, to)) return false
                adapter.moveRow(from, to)
                return true
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            // Dragging starts only through startMove from the item menu, never from a long press.
            override fun isLongPressDragEnabled(): Boolean = false
            override fun isItemViewSwipeEnabled(): Boolean = false
            // Called when a drag ends: the adapter's current device order is saved, and rows are
            // rebuilt from storage so headers match the new order.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                storage.saveDevices(adapter.deviceOrder())
                refresh()
            }
        }
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recycler)
    }

    private fun startMove(device: Device) {
        // A negative position means the device is no longer in the adapter, so no drag is started.
        val pos = adapter.positionOfSerial(device.serial)
        if (pos < 0) return
        // Posted so the lookup runs after pending layout; if the row is off screen, no view holder
        // is found and neither drag nor hint happens.
        recycler.post {
            val ctx = context ?: return@post
            recycler.findViewHolderForAdapterPosition(pos)?.let {
                itemTouchHelper.startDrag(it)
                Toast.makeText(ctx, getString(R.string.move_hint), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ==================== Подключение / меню ====================

    private fun connectToDevice(device: Device) {
        val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
            putExtra("extra_serial", device.serial)
            putExtra("extra_name", device.name)
        }
        startActivity(intent)
    }

    /**
     * Matches on both serial and name and returns the first match, or -1 if none.
     */
    private fun indexOf(device: Device): Int =
        storage.getDevices().indexOfFirst { it.serial == device.serial && it.name == device.name }

    private fun showItemMenu(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(device.name)
            .setItems(
                arrayOf(
                    getString(R.string.action_connect),
                    getString(R.string.action_edit),
                    getString(R.string.action_move),
                    getString(R.string.action_delete)
                )
            ) { _, which ->
                when (which) {
                    // The indices follow the order of the items array above.
                    0 -> connectToDevice(device)
                    1 -> showAddEditDialog(indexOf(device))
                    2 -> startMove(device)
                    3 -> confirmDelete(indexOf(device))
                }
            }.show()
    }

    /** Текущий упорядоченный список объектов (в порядке появления). */
    private fun objectOrder(): List<String> =
        storage.getDevices().map { it.obj.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * After a rename, rows are rebuilt immediately and a fetch is posted to run afterwards on the
     * main thread.
     */
    private fun showObjectMenu(obj: String) = showObjectMenu(
        obj, objectOrder(),
        rename = { newName ->
            storage.renameObject(obj, newName)
            refresh()
            mainHandler.post { refreshAll(showProgress = false) }
        },
        move = { up -> moveObject(obj, up) },
        delete = {
            storage.ungroupObject(obj)
            refresh()
        }
    )

    /** Переставить объект вверх (up) или вниз по списку, сохранив его устройства вместе. */
    private fun moveObject(obj: String, up: Boolean) {
        // Example: objects [Home, Shop, Lab] with Shop moved up become [Shop, Home, Lab]; the
        // saved list is Shop's devices, Home's, Lab's, then the ungrouped ones, and each group
        // keeps its internal order.
        val devices = storage.getDevices()
        val objects = objectOrder().toMutableList()
        val idx = objects.indexOf(obj.trim())
        if (idx < 0) return
        val target = if (up) idx - 1 else idx + 1
        // Moving the first object up or the last one down does nothing.
        if (target < 0 || target >= objects.size) return
        Collections.swap(objects, idx, target)

        // Пересобираем плоский список: устройства групп в новом порядке, затем без объекта
        val reordered = mutableListOf<Device>()
        for (o in objects) reordered.addAll(devices.filter { it.obj.trim() == o })
        reordered.addAll(devices.filter { it.obj.trim().isEmpty() })

        storage.saveDevices(reordered)
        refresh()
    }

    private fun confirmDelete(editIndex: Int) {
        // Ignores -1 from indexOf when the device was not found.
        if (editIndex < 0) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.action_delete)
            .setMessage(R.string.delete_confirm)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                storage.removeDevice(editIndex)
                refresh()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    // ==================== Редактирование ====================

    private fun showAddEditDialog(editIndex: Int?) {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_add_device, null)
        val etName = dialogView.findViewById<EditText>(R.id.etName)
        val etSerial = dialogView.findViewById<EditText>(R.id.etSerial)
        val etObject = dialogView.findViewById<AutoCompleteTextView>(R.id.etObject)

        // Suggestions are sorted alphabetically, unlike objectOrder's first-appearance order.
        val objects = storage.getDevices().map { it.obj.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        etObject.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, objects))

        // Fields are prefilled only for an index inside the current list.
        if (editIndex != null && editIndex in storage.getDevices().indices) {
            val d = storage.getDevices()[editIndex]
            etName.setText(d.name)
            etSerial.setText(d.serial)
            // Passing false keeps the suggestion dropdown from opening on the prefilled text.
            etObject.setText(d.obj, false)
        }

        val title = getString(if (editIndex == null) R.string.add_device else R.string.edit_device)
        val builder = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val name = etName.text.toString().trim()
                val serial = etSerial.text.toString().trim()
                val obj = etObject.text.toString().trim()
                // Backs up the button disabling in the show listener.
                if (name.isEmpty()) return@setPositiveButton
                if (serial.isEmpty()) return@setPositiveButton

                // A new numeric serial of 7+ digits must fall into the known range
                val numValid = serial.toLongOrNull()?.let { it in 2_000_000L..4_000_000L } == true
                // Serials shorter than seven characters or containing any non-digit skip the range
                // check.
                val allDigits = serial.length >= 7 && serial.all { it.isDigit() }
                // The check applies only to new devices; edits keep whatever serial was typed.
                if (editIndex == null && allDigits && !numValid) {
                    // Posted so the notice opens after the add dialog closes, and only if the
                    // fragment still has a context.
                    mainHandler.post {
                        val c = context ?: return@post
                        AlertDialog.Builder(c)
                            .setMessage(R.string.pcu_not_available)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    return@setPositiveButton
                }
                val newDevice = Device(name, serial, obj)
                if (editIndex == null) storage.addDevice(newDevice) else storage.updateDevice(editIndex, newDevice)
                refresh()
                // Posted so the added or edited device gets live data without waiting for the next
                // poll.
                mainHandler.post { refreshAll(showProgress = false) }
            }
            .setNegativeButton(R.string.action_cancel, null)

        val dialog = builder.create()
        // Set in the show listener because the positive button does not exist until the dialog is
        // shown.
        dialog.setOnShowListener {
            val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Save is enabled only when both name and serial are non-blank after trimming.
            fun update() {
                btn.isEnabled = etName.text.toString().trim().isNotEmpty() && etSerial.text.toString().trim().isNotEmpty()
            }
            update()
            // Each edit to name or serial re-runs update.
            etName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = update()
            })
            etSerial.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = update()
            })
        }
        dialog.show()
    }
}
