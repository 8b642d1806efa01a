/*
 * Drives the account tab, tab 0 of MainActivity, against standIn's portal: login through
 * AccountLoginActivity's WebView, an expired session, cached stations when the portal fails,
 * linking and unlinking, local names and object groups, and logout. The helpers read the tab's
 * RecyclerView by shown text: names() and headers() collect row texts, values() reads one row's
 * visible readings, and menu() long-clicks a row and picks a dialog item. Most tests begin with
 * openLoggedIn(). That helper sets the portal cookie before MainActivity launches; the first test
 * shows that without a cookie the login panel is shown instead.
 */
package com.company.remoteaccess

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountFragmentTest : AppHost() {
    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored value, because the tests reassign activity when they relaunch
     * MainActivity.
     */
    private val account get() = activity.tab(0)
    /**
     * Holds the serials the portal account has linked on standIn's server; the tests check it
     * after linking and unlinking.
     */
    private val demo get() = standIn.accounts[0]
    private val wave = "Бассейн «Волна»"

    private fun view(id: Int): View = account.requireView().findViewById(id)

    /**
     * Only reads attached children; list() lays the RecyclerView out 4000 px tall so every row
     * here is attached. Rows without the view id, such as headers for tvName, are dropped by
     * mapNotNull.
     */
    private fun texts(id: Int): List<String> = account.list().let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun names() = texts(R.id.tvName)
    private fun headers() = texts(R.id.tvObject)

    /**
     * Keeps only cells whose container is VISIBLE, so a station with fewer readings gives a
     * shorter list: "Спа" gives four entries.
     */
    private fun values(name: String): List<String> = listOf(R.id.tvVal1, R.id.tvVal2, R.id.tvVal3, R.id.tvVal4, R.id.tvVal5)
        .map { account.list().rowWith(name)!!.findViewById<TextView>(it) }
        .filter { (it.parent as View).visibility == View.VISIBLE }.map { it.text.toString() }

    private fun openLoggedIn() {
        logIn()
        activity = launchMain()
        // Stations arrive from a background fetch, so the test polls until both rows of the demo
        // account are listed.
        waitFor { names() == listOf(wave, "Спа") }
    }

    private fun field(id: Int) = latestDialog().findViewById<EditText>(id)!!

    /**
     * idle() lets the long-click menu dialog show before item [item] is picked from it.
     */
    private fun menu(row: String, item: Int) {
        account.list().rowWith(row)!!.performLongClick()
        idle()
        pickMenuItem(item)
    }

    /**
     * Polls because the toast only follows the background request.
     */
    private fun toastIs(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun loginThroughThePortalPageShowsTheAccountsStationsWithTheirValues() {
        activity = launchMain()
        assertEquals(View.VISIBLE, view(R.id.loginPanel).visibility)
        assertEquals(View.GONE, view(R.id.listPanel).visibility)

        view(R.id.btnLogin).performClick()
        // The login button starts AccountLoginActivity for a result; Robolectric only records it,
        // so the test builds that activity from the recorded intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        val web = login.findViewById<WebView>(R.id.webView)
        assertEquals("${standIn.url}/login", shadowOf(web).lastLoadedUrl)
        // The user's part on the login page, then the WebView reaches the account's page.
        logIn()
        // Reports that the WebView began loading /lk; the next two asserts show the activity
        // finishes with RESULT_OK at that point.
        shadowOf(web).webViewClient.onPageStarted(web, "${standIn.url}/lk", null)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // Hands the result back to MainActivity as the system would, after which the account tab
        // fetches its stations.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { names() == listOf(wave, "Спа") }
        assertEquals(View.VISIBLE, view(R.id.listPanel).visibility)
        assertEquals(listOf("27.5", "7.2", "650", "0.5", "3.2"), values(wave))
        assertEquals(listOf("34.5", "—", "—", "Нагрев"), values("Спа"))
        // The fetched stations are kept in AccountStore; the cached-stations test relies on this.
        assertEquals(listOf("2100001", "3100003"), AccountStore(app).getStations().map { it.serial })
    }

    @Test
    fun expiredSessionBringsBackTheLoginPanel() {
        // Sets a session cookie that standIn's server does not accept; afterwards hasSession() is
        // expected to be false and the note to say the session expired.
        CookieManager.getInstance().setCookie(standIn.url, "sid=stale")
        activity = launchMain()
        waitFor { view(R.id.loginPanel).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.account_session_expired), (view(R.id.tvLoginNote) as TextView).text)
        assertFalse(AccountClient.hasSession())
    }

    @Test
    fun cachedStationsShowWhenThePortalFailsAndTheErrorIsSaid() {
        openLoggedIn()
        // Points the portal at an address where no portal answers, so the relaunched tab's fetch
        // fails.
        System.setProperty("portal.url", "http://127.0.0.1:1")
        activity = launchMain()
        // Checked without waitFor: the rows come from AccountStore's cache of the earlier
        // logged-in run.
        assertEquals(listOf(wave, "Спа"), names())
        toastIs(activity.getString(R.string.account_error, ""))
        assertEquals(View.GONE, view(R.id.tvEmpty).visibility)
    }

    @Test
    fun linkingNeedsBothFieldsAndTheStationsCode() {
        openLoggedIn()
        view(R.id.fabAdd).performClick()
        idle()
        val dialog = latestDialog()
        field(R.id.etStationSerial).setText("2100002")
        // With only the serial filled, the positive button leaves the dialog open and marks the
        // code field as required.
        clickPositive()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.required_field), field(R.id.etStationCode).error)
        field(R.id.etStationCode).setText("0000")
        clickPositive()
        // A wrong code is refused, and the portal's own message is shown inside
        // station_add_failed.
        toastIs(activity.getString(R.string.station_add_failed, "Неверный серийный номер или код станции"))

        view(R.id.fabAdd).performClick()
        idle()
        field(R.id.etStationSerial).setText("2100002")
        field(R.id.etStationCode).setText("5521")
        clickPositive()
        toastIs(activity.getString(R.string.station_added))
        waitFor { names() == listOf(wave, "Спа", "Детский бассейн") }
        // Linking appends the serial to the account on the server, and the refetched list grows to
        // three rows.
        assertEquals(listOf("2100001", "3100003", "2100002"), demo.serials)
    }

    @Test
    fun unlinkingAfterTheConfirmationRemovesTheStation() {
        openLoggedIn()
        // Menu item 2 on a station is unlink; its confirmation names the station.
        menu("Спа", 2)
        assertEquals(activity.getString(R.string.unlink_confirm, "Спа"),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        clickPositive()
        toastIs(activity.getString(R.string.station_unlinked))
        waitFor { names() == listOf(wave) }
        assertEquals(listOf("2100001"), demo.serials)
    }

    @Test
    fun localNamesAndObjectsRegroupTheListAndSurviveAReload() {
        openLoggedIn()
        menu("Спа", 1)
        // The edit dialog shows the portal's name for the station beside the editable local name.
        assertEquals(activity.getString(R.string.station_web_name, "Спа"), latestDialog().findViewById<TextView>(R.id.tvWebName)!!.text)
        field(R.id.etLocalName).setText("Мой спа")
        field(R.id.etObject).setText(" Дом ")
        clickPositive()
        menu(wave, 1)
        field(R.id.etObject).setText("Дача")
        clickPositive()
        // The object " Дом " is shown trimmed. Headers follow the order in which objects were
        // assigned: "Дом" (Спа) first, then "Дача" (wave).
        assertEquals(listOf("Дом", "Дача"), headers())
        assertEquals(listOf("Мой спа", wave), names())

        menu("Дача", 1) // rename, move up, delete
        assertEquals(listOf("Дача", "Дом"), headers())
        menu("Дом", 0)
        // The rename dialog's text field is found as its first EditText, since the test uses no id
        // for it.
        latestDialog().window!!.decorView.descendants().filterIsInstance<EditText>().first().setText("Вилла")
        clickPositive()
        activity = launchMain()
        // After a relaunch, the local object order and the rename are still there.
        waitFor { headers() == listOf("Дача", "Вилла") && names() == listOf(wave, "Мой спа") }

        menu("Вилла", 2) // rename, move up, delete
        clickPositive()
        assertEquals(listOf("Дача"), headers())
        // Deleting the object keeps its station: "Мой спа" stays listed after wave's group, with
        // no header of its own.
        assertEquals(listOf(wave, "Мой спа"), names())

        menu("Мой спа", 0)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Menu item 0 on a station opens its portal page in a browser; 3100003 is Спа's serial.
        assertEquals("${standIn.url}/devicepcu?serialno=3100003", open.dataString)
    }

    @Test
    fun logoutEndsThePortalSessionAndForgetsTheStations() {
        openLoggedIn()
        // Kept so that it can be replayed after logout.
        val cookie = CookieManager.getInstance().getCookie(standIn.url)
        view(R.id.btnLogout).performClick()
        idle()
        clickPositive()
        waitFor { view(R.id.loginPanel).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.account_login_note), (view(R.id.tvLoginNote) as TextView).text)
        assertFalse(AccountClient.hasSession())
        assertTrue(AccountStore(app).getStations().isEmpty())
        // Replaying the old cookie still yields NotLoggedIn, so logout ended the session on the
        // server and did not only drop the local cookie.
        CookieManager.getInstance().setCookie(standIn.url, cookie)
        assertEquals(AccountResult.NotLoggedIn, AccountClient.fetchStations())
    }
}
