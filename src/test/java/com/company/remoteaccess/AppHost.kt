package com.company.remoteaccess

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StationStandIn

/**
 * What the host does in the tests: the stubs/ stand-in on this machine with both address settings
 * pointing at it, WorkManager as Android's startup provider would create it, and the user's part.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    lateinit var standIn: StationStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun hostUp() {
        standIn = StationStandIn().start()
        System.setProperty("station.url", standIn.url)
        System.setProperty("portal.url", standIn.url)
        CookieManager.getInstance().removeAllCookies(null)
        // The phone is online on a validated network: alarm_poll's network constraint holds.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val direct = Executor { it.run() }
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, Configuration.Builder().setExecutor(direct).build(), WorkManagerTaskExecutor(direct), true)
        )
    }

    @After
    fun hostDown() {
        standIn.stop()
    }

    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: fetches run on the fragments' own threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** The fragment of tab [position] (ViewPager2 tags them f0, f1). */
    fun MainActivity.tab(position: Int): Fragment = supportFragmentManager.findFragmentByTag("f$position")!!

    fun Fragment.list(): RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        it.layout(0, 0, 1080, it.measuredHeight)
    }

    fun View.descendants(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

    /** The row view that shows [text] in one of its text views. */
    fun RecyclerView.rowWith(text: String): View? = (0 until childCount).map(::getChildAt)
        .firstOrNull { row -> row.descendants().any { (it as? TextView)?.text?.toString() == text } }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks item [which] of the latest list dialog (a menu). */
    fun pickMenuItem(which: Int) {
        latestDialog().listView.performItemClick(null, which, which.toLong())
        idle()
    }

    fun clickPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The user's part of the portal login: posts the stand-in's form and keeps its cookie, as the WebView would. */
    fun logIn(email: String = "demo@example.com", password: String = "secret") {
        val conn = URL("${standIn.url}/login").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("EMail=${AccountClient.enc(email)}&Password=${AccountClient.enc(password)}".toByteArray()) }
        conn.responseCode
        CookieManager.getInstance().setCookie(standIn.url, conn.getHeaderField("Set-Cookie"))
        conn.disconnect()
    }
}
