/*
 * Shows the stations linked to the user's portal account and lets the user link, unlink, rename
 * and group them. Portal calls run through background on one worker thread, and each result comes
 * back on the main thread. There, load saves the station list, refills liveMap and calls render.
 * render keeps stations, which displayDevices merges with the local names and objects from
 * AccountStore before AccountRows builds the adapter's rows. A NotLoggedIn answer from any of
 * these calls clears the session and switches to the login panel.
 */
package com.company.remoteaccess

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.company.remoteaccess.databinding.DialogAddStationBinding
import com.company.remoteaccess.databinding.DialogEditStationBinding
import com.company.remoteaccess.databinding.FragmentAccountBinding
import java.util.concurrent.Executors

/** Вкладка «Аккаунт»: станции, привязанные к личному кабинету, с их локальными именами и объектами. */
class AccountFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; background results and the show methods
     * check it, so work that ends after the view is gone changes nothing.
     */
    private var binding: FragmentAccountBinding? = null
    private lateinit var store: AccountStore
    private lateinit var adapter: DeviceAdapter
    /** Live values of the portal's table; the adapter is given this same map. */
    private val liveMap = HashMap<String, DeviceLive>()
    /**
     * The last list passed to render; station menus look stations up here by serial, and local
     * edits re-render from it without asking the portal.
     */
    private var stations: List<AccountStation> = emptyList()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so portal calls run one at a time in the order they were started.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Registered as a field, since result launchers have to be registered before the fragment is
     * started; only a successful login shows the list, and only while the view exists.
     */
    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK && binding != null) showList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentAccountBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = AccountStore(requireContext())
        val b = binding!!
        // Starts empty and reads liveMap by reference, so values put into the map show once render
        // submits new rows.
        adapter = DeviceAdapter(
            rows = emptyList(),
            liveMap = liveMap,
            onClick = { showStationMenu(it) },
            onItemLongClick = { showStationMenu(it) },
            onObjectLongClick = { showObjectMenu(it) }
        )
        b.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        b.recyclerView.adapter = adapter
        b.swipeRefresh.setOnRefreshListener { load() }
        b.btnLogin.setOnClickListener { login.launch(Intent(requireContext(), AccountLoginActivity::class.java)) }
        b.btnLogout.setOnClickListener { confirmLogout() }
        b.fabAdd.setOnClickListener { showAddDialog() }
        // A stored session shows the cached list and starts a load; without one the login panel
        // shows.
        if (AccountClient.hasSession()) showList() else showLogin(R.string.account_login_note)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow drops queued tasks and interrupts the running one; any result it still posts
        // is ignored, since binding is already null by then.
        executor.shutdownNow()
    }

    /** Runs [task] off the main thread; [done] gets its result only while the view exists. */
    private fun <T> background(task: () -> T, done: (T) -> Unit) {
        binding?.progress?.visibility = View.VISIBLE
        executor.execute {
            val result = task()
            // The result is handed to the main thread, where views may be touched; if the view was
            // destroyed meanwhile, the result is dropped and done never runs.
            mainHandler.post {
                val b = binding ?: return@post
                b.progress.visibility = View.GONE
                b.swipeRefresh.isRefreshing = false
                done(result)
            }
        }
    }

    private fun showLogin(note: Int) {
        val b = binding ?: return
        b.listPanel.visibility = View.GONE
        b.loginPanel.visibility = View.VISIBLE
        b.tvLoginNote.setText(note)
    }

    /** The cached stations at once, then the portal's list. */
    private fun showList() {
        val b = binding ?: return
        b.loginPanel.visibility = View.GONE
        b.listPanel.visibility = View.VISIBLE
        render(store.getStations())
        load()
    }

    private fun displayDevices(): List<Device> {
        val meta = store.getMeta()
        // meta[it.serial] is null for a station with no local entry, and AccountRows.displayDevice
        // gets that null as is.
        return stations.map { AccountRows.displayDevice(it, meta[it.serial]) }
    }

    private fun render(list: List<AccountStation>) {
        val b = binding ?: return
        // stations has to be set first, since displayDevices reads it.
        stations = list
        adapter.submit(AccountRows.build(displayDevices(), store.getObjectOrder()))
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun load() {
        background({ AccountClient.fetchStations() }) { r ->
            when (r) {
                is AccountResult.Ok -> {
                    val list = r.value.map { it.station }
                    // The saved list is what showList renders at once on the next start.
                    store.saveStations(list)
                    // Cleared first, so stations the portal no longer lists lose their values; the
                    // map changes only here, on the main thread, as the adapter requires.
                    liveMap.clear()
                    for (row in r.value) liveMap[row.station.serial] = row.live
                    render(list)
                }
                AccountResult.NotLoggedIn -> sessionExpired()
                is AccountResult.Error -> toast(getString(R.string.account_error, r.message.orEmpty()))
            }
        }
    }

    private fun sessionExpired() {
        AccountClient.clearSession()
        showLogin(R.string.account_session_expired)
    }

    // ==================== Привязка / отвязка ====================

    private fun showAddDialog() {
        val d = DialogAddStationBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_station)
            .setMessage(R.string.station_code_help)
            .setView(d.root)
            .setPositiveButton(R.string.action_add, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The button's own listener keeps the dialog open while a field is empty.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Each empty field gets an error mark and stops the click, leaving the dialog
                // open.
                val serial = required(d.etStationSerial) ?: return@setOnClickListener
                val code = required(d.etStationCode) ?: return@setOnClickListener
                dialog.dismiss()
                background({ AccountClient.addStation(serial, code) }) { r ->
                    when (r) {
                        is AccountResult.Ok -> toast(getString(R.string.station_added))
                        // The return leaves the result block, so after an expired session load is
                        // not called and the login panel stays.
                        AccountResult.NotLoggedIn -> return@background sessionExpired()
                        is AccountResult.Error -> toast(getString(R.string.station_add_failed,
                            r.message ?: getString(R.string.station_add_failed_hint)))
                    }
                    // Reloads after success and after an error alike, so the list shows what the
                    // portal now holds.
                    load()
                }
            }
        }
        dialog.show()
    }

    private fun required(field: EditText): String? {
        // For example, "  ABC " gives "ABC", and "   " gives null with the field marked.
        val text = field.text.toString().trim()
        if (text.isEmpty()) field.error = getString(R.string.required_field)
        return text.ifEmpty { null }
    }

    private fun confirmUnlink(st: AccountStation) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.action_unlink)
            .setMessage(getString(R.string.unlink_confirm, st.displayName))
            .setPositiveButton(R.string.action_unlink) { _, _ ->
                background({ AccountClient.dropStation(st.serial) }) { r ->
                    when (r) {
                        is AccountResult.Ok -> toast(getString(if (r.value) R.string.station_unlinked else R.string.unlink_failed))
                        AccountResult.NotLoggedIn -> return@background sessionExpired()
                        is AccountResult.Error -> toast(getString(R.string.unlink_failed))
                    }
                    load()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.account_logout_confirm)
            .setPositiveButton(R.string.account_logout) { _, _ ->
                background({ AccountClient.logout() }) {
                    // The local session and cached data are cleared whatever the portal's logout
                    // returned.
                    AccountClient.clearSession()
                    store.clear()
                    showLogin(R.string.account_login_note)
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    // ==================== Меню станции и объекта ====================

    private fun showStationMenu(device: Device) {
        // Looked up by serial in the last rendered list; if the station has gone since the row was
        // drawn, no menu opens.
        val st = stations.firstOrNull { it.serial == device.serial } ?: return
        AlertDialog.Builder(requireContext())
            .setTitle(device.name)
            .setItems(arrayOf(getString(R.string.action_open), getString(R.string.action_edit), getString(R.string.action_unlink))) { _, which ->
                when (which) {
                    // which is the index in the array above: 0 opens the page, 1 edits, 2 unlinks.
                    0 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(st.pageUrl)))
                    1 -> showEditDialog(st)
                    2 -> confirmUnlink(st)
                }
            }.show()
    }

    private fun showEditDialog(st: AccountStation) {
        val d = DialogEditStationBinding.inflate(layoutInflater)
        val allMeta = store.getMeta()
        val meta = allMeta[st.serial]
        d.tvWebName.text = getString(R.string.station_web_name, st.displayName)
        d.etLocalName.setText(meta?.name.orEmpty())
        // The false keeps the suggestion list from dropping down when the text is filled in.
        d.etObject.setText(meta?.obj.orEmpty(), false)
        // Suggestions are all objects already used, trimmed, without blanks or repeats, and
        // sorted: " A", "A", "" and "B" give A and B.
        val objects = allMeta.values.map { it.obj.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        d.etObject.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, objects))
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.edit_station)
            .setMessage(R.string.local_name_help)
            .setView(d.root)
            .setPositiveButton(R.string.action_save) { _, _ ->
                store.setMeta(st.serial, AccountStore.Meta(d.etLocalName.text.toString(), d.etObject.text.toString()))
                // Only the local meta changed, so the list is re-rendered from stations without a
                // portal call.
                render(stations)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun showObjectMenu(obj: String) {
        // The order the list now shows; the menu uses it to decide whether up and down are
        // offered, and store.moveObject receives the same list.
        val order = AccountRows.objectOrder(displayDevices(), store.getObjectOrder())
        showObjectMenu(
            obj, order,
            rename = { store.renameObject(obj, it); render(stations) },
            move = { up -> store.moveObject(obj, up, order); render(stations) },
            delete = { store.ungroupObject(obj); render(stations) }
        )
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
}
