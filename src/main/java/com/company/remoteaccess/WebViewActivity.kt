/*
 * Shows a station's page from the station server in a WebView and adds what the page needs from
 * the app: a native dialog for its confirm prompts, a switch between mobile and desktop view, and
 * file downloads. Downloads go to DownloadManager with the WebView's cookies. Their ids are kept
 * in downloads so the downloadDone receiver, registered in onCreate and unregistered in onDestroy,
 * can report each one that finishes. Below Android 10 a download waits in pendingDownload until
 * the storage permission is answered.
 */
package com.company.remoteaccess

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Страница станции на сервере станций (тот же адрес, что читает [PoolFetcher]). */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Whether the desktop view is on; the menu label and the user agent follow it.
     */
    private var desktop = false
    /**
     * The WebView's own user agent, kept so the mobile view can be restored.
     */
    private var mobileUserAgent: String? = null
    /** A download waiting for the storage permission (Android below 10). */
    private var pendingDownload: (() -> Unit)? = null
    /** Download ids of this screen, with the file names they are saved under. */
    private val downloads = HashMap<Long, String>()

    private val downloadDone = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // The broadcast comes for every finished download; ids not started here are ignored,
            // and removing the id reports each download once.
            val name = downloads.remove(id) ?: return
            val dm = getSystemService(DownloadManager::class.java)
            // ok is false when the cursor is null or empty, as well as when the status is not
            // success; use closes the cursor.
            val ok = dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
            } == true
            toast(if (ok) getString(R.string.download_saved, name) else getString(R.string.download_failed))
        }
    }

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val serial = intent.getStringExtra("extra_serial").orEmpty()
        // The title falls back to the serial when no name is passed.
        title = intent.getStringExtra("extra_name") ?: serial

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        mobileUserAgent = webView.settings.userAgentString
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                supportActionBar?.subtitle = getString(R.string.connecting)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                supportActionBar?.subtitle = null
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                // A blank message gets the default wording.
                val question = message?.takeIf { it.isNotBlank() } ?: getString(R.string.confirm_change_default_action)
                AlertDialog.Builder(this@WebViewActivity)
                    .setTitle(R.string.confirm_change_title)
                    .setMessage(getString(R.string.confirm_change_text, question))
                    .setPositiveButton(R.string.confirm_yes) { _, _ -> result.confirm() }
                    .setNegativeButton(R.string.action_cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // true tells the WebView the app answers the prompt; every way out of the dialog,
                // back included, calls confirm or cancel, so the page's script gets its answer.
                return true
            }
        }
        webView.setDownloadListener { url, userAgent, disposition, mime, _ -> download(url, userAgent, disposition, mime) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadDone, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadDone, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        webView.loadUrl(PoolFetcher.pageUrl(serial))
    }

    override fun onDestroy() {
        // Unregistered here to match the registration in onCreate.
        unregisterReceiver(downloadDone)
        webView.destroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item names the mode it switches to.
        menu.add(Menu.NONE, MENU_VIEW_MODE, Menu.NONE, if (desktop) R.string.view_mode_mobile else R.string.view_mode_desktop)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_VIEW_MODE) return super.onOptionsItemSelected(item)
        // The desktop view asks for the page as a desktop browser would and lays it out wide.
        desktop = !desktop
        webView.settings.userAgentString = if (desktop) PoolFetcher.DESKTOP_USER_AGENT else mobileUserAgent
        webView.settings.useWideViewPort = desktop
        webView.settings.loadWithOverviewMode = desktop
        // Rebuilds the menu so the item's label follows the new mode.
        invalidateOptionsMenu()
        toast(getString(if (desktop) R.string.view_desktop_on else R.string.view_mobile_on))
        // Reloaded so the server sees the new user agent.
        webView.reload()
        return true
    }

    private fun download(url: String, userAgent: String?, disposition: String?, mime: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only the latest download waits; a second one before the answer replaces it.
            pendingDownload = { download(url, userAgent, disposition, mime) }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
            return
        }
        val name = DownloadNames.pick(url, disposition, mime) ?: URLUtil.guessFileName(url, disposition, mime)
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(DownloadNames.mimeFor(name, mime))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // The WebView's cookies for the address go with the request, so the download carries
            // the same session as the page.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            userAgent?.let { request.addRequestHeader("User-Agent", it) }
            // enqueue returns the id that downloadDone later looks up.
            downloads[getSystemService(DownloadManager::class.java).enqueue(request)] = name
            toast(getString(R.string.download_started, name))
        } catch (e: Exception) {
            // blob: and data: addresses, or no storage: DownloadManager refuses them.
            toast(getString(R.string.download_failed))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE) return
        val action = pendingDownload
        // Cleared before running, so the saved action runs at most once.
        pendingDownload = null
        // An empty result, as when the request is cancelled, counts as refused.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) action?.invoke()
        else toast(getString(R.string.download_no_perm))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private const val MENU_VIEW_MODE = 1
        private const val REQUEST_STORAGE = 3003
    }
}
