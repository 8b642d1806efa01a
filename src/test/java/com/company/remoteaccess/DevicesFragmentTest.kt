/*
 * Tests the devices tab, tab 1: adding stations through the fab dialog, the serial rule for new
 * stations, the station menu, the object header menu, DeviceStorage's index and trim rules, and
 * DeviceAdapter's swap rules. Rows follow each Device's obj. Each object gives an
 * item_object_header row followed by its stations. Stations with an empty obj come after an
 * item_divider. open() saves the devices before launching, so the tab starts with them. Readings
 * show "—" until a background fetch fills them.
 */
package com.company.remoteaccess

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DevicesFragmentTest : AppHost() {
    private lateinit var activity: MainActivity
    private val storage get() = DeviceStorage(app)
    private val devices get() = activity.tab(1)
    private val wave = Device("Волна", "2100001", "Дом")
    private val spa = Device("Спа", "3100003", "Дача")
    private val redox = Device("Redox", "2100004", "Дом")
    private val kids = Device("Детский", "2100002", "")

    /**
     * Saves first, then launches and selects tab 1; idle() lets the tab's fragment be created
     * before it is read.
     */
    private fun open(vararg saved: Device) {
        storage.saveDevices(saved.toList())
        activity = launchMain()
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
    }

    private fun row(text: String): View = devices.list().rowWith(text)!!

    /**
     * Uses the adapter's view types, which here are layout ids, so rows that are not laid out
     * count as well.
     */
    private fun rowTypes(): List<Int> = devices.list().adapter!!.let { a -> (0 until a.itemCount).map(a::getItemViewType) }

    private fun values(name: String): List<String> = listOf(R.id.tvVal1, R.id.tvVal2, R.id.tvVal3, R.id.tvVal4, R.id.tvVal5)
        .map { row(name).findViewById<TextView>(it) }.filter { (it.parent as View).visibility == View.VISIBLE }.map { it.text.toString() }

    /**
     * Returns the dialog so callers can check the save button before clicking it.
     */
    private fun fillAddDialog(name: String, serial: String, obj: String = ""): AlertDialog {
        devices.requireView().findViewById<View>(R.id.fabAdd).performClick()
        idle()
        val d = latestDialog()
        d.findViewById<EditText>(R.id.etName)!!.setText(name)
        d.findViewById<EditText>(R.id.etSerial)!!.setText(serial)
        d.findViewById<EditText>(R.id.etObject)!!.setText(obj)
        return d
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun addedStationsShowTheirReadingsGroupedAndSurviveANewFragment() {
        open()
        assertEquals(View.VISIBLE, devices.requireView().findViewById<View>(R.id.tvEmpty).visibility)

        val dialog = fillAddDialog("", "")
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Save stays disabled until name and serial are both filled; the object is optional, as
        // "Спа" shows.
        assertFalse(save.isEnabled)
        dialog.findViewById<EditText>(R.id.etName)!!.setText("Волна")
        assertFalse(save.isEnabled)
        // The spaces around serial and object are trimmed: the stored device equals wave.
        dialog.findViewById<EditText>(R.id.etSerial)!!.setText(" 2100001 ")
        dialog.findViewById<EditText>(R.id.etObject)!!.setText("Дом ")
        assertTrue(save.isEnabled)
        clickPositive()
        fillAddDialog("Спа", "3100003")
        clickPositive()

        assertEquals(listOf(wave, spa.copy(obj = "")), storage.getDevices())
        assertEquals(listOf(R.layout.item_object_header, R.layout.item_device, R.layout.item_divider, R.layout.item_device), rowTypes())
        // Polls until both rows leave the "—" placeholder.
        waitFor { values("Спа").first() != "—" && values("Волна").first() != "—" }
        assertEquals(listOf("27.5", "7.2", "650", "0.5", "3.2"), values("Волна"))
        // Спа's page shows three values: temperature, then ВКЛ twice.
        assertEquals(listOf("34.5", "ВКЛ", "ВКЛ"), values("Спа"))
        assertEquals(View.GONE, devices.requireView().findViewById<View>(R.id.tvEmpty).visibility)

        open(*storage.getDevices().toTypedArray())
        // Read right after relaunching, without waitFor.
        assertEquals(listOf("27.5", "7.2", "650", "0.5", "3.2"), values("Волна"))
    }

    @Test
    fun newAllDigitSerialOutsideTheStationRangeIsRefused() {
        open(kids)
        // Seven-digit serials below 2000000 or above 4000000 are refused, and so is the
        // eight-digit one; the same dialog message is shown each time.
        for (serial in listOf("1999999", "4000001", "12345678")) {
            fillAddDialog("X", serial)
            clickPositive()
            assertEquals(activity.getString(R.string.pcu_not_available), message(latestDialog()))
        }
        for (serial in listOf("2000000", "4000000", "123456", "A1234567")) {
            fillAddDialog("X", serial)
            clickPositive()
        }
        // Both bounds are accepted, as are six digits and a serial with a letter. Each is appended
        // after "Детский".
        assertEquals(listOf("2100002", "2000000", "4000000", "123456", "A1234567"), storage.getDevices().map { it.serial })

        // Editing keeps a serial outside the range: the rule is for new stations.
        row("Детский").performLongClick()
        pickMenuItem(1)
        latestDialog().findViewById<EditText>(R.id.etSerial)!!.setText("1234567")
        clickPositive()
        assertEquals("1234567", storage.getDevices()[0].serial)
    }

    @Test
    fun stationMenuEditsDeletesAndMovesWithinItsGroup() {
        // Stored order: wave, spa, redox, kids, so spa is index 1.
        open(wave, spa, redox, kids)
        row("Спа").performLongClick()
        pickMenuItem(1)
        assertEquals("3100003", latestDialog().findViewById<EditText>(R.id.etSerial)!!.text.toString())
        latestDialog().findViewById<EditText>(R.id.etName)!!.setText("Спа-2")
        clickPositive()
        assertEquals(spa.copy(name = "Спа-2"), storage.getDevices()[1])

        row("Детский").performLongClick()
        // Item 3 deletes after the delete_confirm dialog.
        pickMenuItem(3)
        assertEquals(activity.getString(R.string.delete_confirm), message(latestDialog()))
        clickPositive()
        assertEquals(listOf(wave, spa.copy(name = "Спа-2"), redox), storage.getDevices())

        // Move: drag "Redox" up past "Волна", then on past the header of "Дом", where it stops.
        val rv = devices.list()
        row("Redox").performLongClick()
        // Item 2 starts the drag; the touch events below move the row.
        pickMenuItem(2)
        val start = row("Redox")
        val x = start.width / 2f
        var y = start.top + start.height / 2f
        touch(rv, MotionEvent.ACTION_DOWN, x, y)
        // Twelve steps of a third of a row are four rows' height, more than the row can travel, so
        // it ends at the header.
        repeat(12) { y -= start.height / 3f; touch(rv, MotionEvent.ACTION_MOVE, x, y) }
        touch(rv, MotionEvent.ACTION_UP, x, y)
        // A second of looper time lets the work posted after the drop run before storage is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The drag reorders storage itself: redox now comes before wave.
        assertEquals(listOf(redox, wave, spa.copy(name = "Спа-2")), storage.getDevices())
    }

    private fun touch(rv: RecyclerView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        // Lays the list out again so rows take their new places before the next event.
        devices.list()
        idle()
    }

    @Test
    fun objectMenuMovesRenamesAndDeletesAnObject() {
        open(wave, spa, redox, kids)
        row("Дача").performLongClick()
        // Last object: rename, move up, delete.
        assertEquals(3, latestDialog().listView.count)
        // Moving an object reorders the stored devices: Спа, the only station of "Дача", now comes
        // first.
        pickMenuItem(1)
        assertEquals(listOf("Дача", "Дом"), storage.getDevices().map { it.obj }.filter { it.isNotEmpty() }.distinct())

        row("Дом").performLongClick()
        pickMenuItem(0)
        // The new name is stored trimmed, as "Дом 2", on both stations of the object.
        latestDialog().window!!.decorView.descendants().filterIsInstance<EditText>().first().setText("  Дом 2 ")
        clickPositive()
        assertEquals(listOf("Дача", "Дом 2", "Дом 2", ""), storage.getDevices().map { it.obj })

        row("Дом 2").performLongClick()
        pickMenuItem(2)
        clickPositive()
        // Deleting the object clears obj on its stations. They move into the ungrouped part, ahead
        // of the already ungrouped kids.
        assertEquals(listOf(spa, wave.copy(obj = ""), redox.copy(obj = ""), kids), storage.getDevices())
        assertEquals(listOf(R.layout.item_object_header, R.layout.item_device, R.layout.item_divider) +
            List(3) { R.layout.item_device }, rowTypes())
    }

    @Test
    fun storageIgnoresIndexesOutsideTheListAndTrimsObjectNames() {
        storage.saveDevices(listOf(wave, spa, redox.copy(obj = " Дом ")))
        // Index 3 is past the three saved devices, and -1 is before them; neither call changes
        // anything.
        storage.updateDevice(3, kids)
        storage.removeDevice(-1)
        assertEquals(3, storage.getDevices().size)
        // Matching ignores surrounding spaces: " Дом" renames both "Дом" and " Дом ", and the new
        // name is trimmed.
        storage.renameObject(" Дом", "Вилла ")
        assertEquals(listOf("Вилла", "Дача", "Вилла"), storage.getDevices().map { it.obj })
        storage.renameObject("Вилла", "  ")
        storage.ungroupObject("Вилла ")
        // After these two calls the Вилла stations have no object, while Дача keeps its own.
        assertEquals(listOf("", "Дача", ""), storage.getDevices().map { it.obj })
    }

    @Test
    fun aStationRowMovesOnlyAmongTheStationsOfItsGroup() {
        // The fifth device copies kids with serial "2", so two ungrouped rows can be swapped.
        val adapter = DeviceAdapter(AccountRows.build(listOf(wave, spa, redox, kids, kids.copy(serial = "2")), emptyList()), emptyMap(), {}, {}, {})
        // Дом: wave, redox | Дача: spa | divider | kids, 2
        assertTrue(adapter.canSwap(1, 2))
        // Rows 0 to 7: header Дом, wave, redox, header Дача, spa, divider, kids, "2". So 2→3 hits
        // a header, 4→6 crosses the divider, and row 0 is itself a header.
        assertFalse(adapter.canSwap(2, 3))
        assertFalse(adapter.canSwap(4, 6))
        assertFalse(adapter.canSwap(0, 1))
        assertTrue(adapter.canSwap(6, 7))
        adapter.moveRow(2, 1)
        adapter.moveRow(7, 6)
        assertEquals(listOf(redox, wave, spa, kids.copy(serial = "2"), kids), adapter.deviceOrder())
        // After the swaps, serial "2" is at row 6, the first ungrouped row.
        assertEquals(6, adapter.positionOfSerial("2"))
    }
}
