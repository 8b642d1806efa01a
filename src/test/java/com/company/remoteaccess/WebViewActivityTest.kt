package com.company.remoteaccess

import android.app.DownloadManager
import android.content.Context
import android.webkit.WebView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * connect() saves one station, opens the devices tab, taps the station's row and builds
 * WebViewActivity from the intent MainActivity started. The tests then check which page loads, the
 * user-agent toggle in menu item 1 and how a download is queued.
 */
class WebViewActivityTest : AppHost() {

    private fun connect(): WebViewActivity {
        DeviceStorage(app).saveDevices(listOf(Device("Волна", "2100001", "Дом")))
        val main = launchMain()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        main.tab(1).list().rowWith("Волна")!!.performClick()
        // Robolectric only records the start, so the activity is built from the recorded intent.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private val WebViewActivity.web get() = findViewById<WebView>(R.id.webView)

    @Test
    fun tappingAStationOpensItsPageOnTheStationServer() {
        val activity = connect()
        assertEquals("Волна", activity.title)
        assertEquals("${standIn.url}/poolstyle?serial=2100001", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun viewSwitchChangesTheUserAgentAndSaysSo() {
        val activity = connect()
        val mobile = activity.web.settings.userAgentString
        // The first click switches to PoolFetcher.DESKTOP_USER_AGENT; the second restores the
        // WebView's earlier string.
        shadowOf(activity).clickMenuItem(1)
        assertEquals(PoolFetcher.DESKTOP_USER_AGENT, activity.web.settings.userAgentString)
        assertEquals(activity.getString(R.string.view_desktop_on), ShadowToast.getTextOfLatestToast())
        shadowOf(activity).clickMenuItem(1)
        assertEquals(mobile, activity.web.settings.userAgentString)
        assertEquals(activity.getString(R.string.view_mobile_on), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDownloadIsQueuedUnderItsContentDispositionNameAndType() {
        val activity = connect()
        shadowOf(activity.web).downloadListener.onDownloadStart(
            "${standIn.url}/export?serial=2100001", "UA", "attachment; filename=\"Журнал 1.csv\"", "application/octet-stream", 10)
        val dm = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        // The request id is not known here, so ids 0 to 2 are probed for the one request.
        val request = shadowOf((0L..2L).firstNotNullOf { dm.getRequest(it) })
        assertEquals("Журнал 1.csv", request.title)
        // The server's octet-stream type gives way to the type of the .csv name.
        assertEquals("text/csv", request.mimeType)
        assertEquals(activity.getString(R.string.download_started, "Журнал 1.csv"), ShadowToast.getTextOfLatestToast())
    }
}
