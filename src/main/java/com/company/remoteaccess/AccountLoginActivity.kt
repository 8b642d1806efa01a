package com.company.remoteaccess

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Вход в кабинет через встроенный WebView.
 *
 * Пользователь вводит логин/пароль на странице `/login`. На странице скрываются
 * элементы `.back-root` и `.backrow`. Как только загружается адрес кабинета (`/lk`),
 * cookie сохраняются в [CookieManager], экран закрывается с RESULT_OK.
 */
class AccountLoginActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var overlay: View

    /** Флаг «вход подтверждён» — чтобы не завершить дважды. */
    private var done = false

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)

        supportActionBar?.run {
            title = getString(R.string.account_login_title)
            setDisplayHomeAsUpEnabled(true)
        }

        webView = findViewById(R.id.webView)
        overlay = findViewById(R.id.loadingOverlay)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Включаем cookie и third-party cookie.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The third-party setting applies per WebView, so it needs webView assigned first.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {
            // Проверяем вход уже при начале загрузки (по адресу редиректа).
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                checkLoggedIn(url)
            }

            // Страница впервые отрисована — снимаем спиннер, не дожидаясь полной загрузки.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                overlay.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                overlay.visibility = View.GONE
                // Each navigation loads a fresh document and drops the injected style, so it is
                // re-added on every finished page.
                view?.evaluateJavascript(HIDE_BACK_JS, null)
                checkLoggedIn(url)
                // Если адрес не сменился, но заголовок страницы уже «Личный
                // кабинет» — считаем, что вход прошёл.
                if (!done && view != null) {
                    val title = view.title.orEmpty()
                    if (title.contains("Личный кабинет", ignoreCase = true) &&
                        Uri.parse(url ?: "").host.equals(AccountClient.HOST, ignoreCase = true)
                    ) {
                        // The synthetic address goes through the same host and path rule, so login
                        // completes only once.
                        checkLoggedIn("${AccountClient.BASE_URL}${AccountClient.LK_PATH}")
                    }
                }
            }

            // Сбой главной страницы — снимаем спиннер.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame failures clear the spinner; failed images or scripts leave it
                // shown.
                if (request?.isForMainFrame == true) overlay.visibility = View.GONE
            }
        }
        webView.loadUrl(AccountClient.LOGIN_URL)
        // Страховка: если ни один из колбэков не снял спиннер — принудительно скрыть.
        overlay.postDelayed({ overlay.visibility = View.GONE }, 8000)
    }

    /** Если загруженный адрес — раздел кабинета (`/lk`), считаем, что вход прошёл. */
    private fun checkLoggedIn(url: String?) {
        // Both onPageStarted and onPageFinished report the same /lk address, so without this guard
        // setResult and finish would run twice.
        if (done || url == null) return
        val u = Uri.parse(url)
        // Trailing slashes are dropped so "/lk/" also counts, while deeper paths such as "/lk/x"
        // do not.
        val path = (u.path ?: "").trimEnd('/')
        // Uri.host may be null, and the nullable equals then yields false rather than throwing.
        if (u.host.equals(AccountClient.HOST, ignoreCase = true) && path == AccountClient.LK_PATH) {
            done = true
            // Записываем cookie на диск до закрытия окна.
            CookieManager.getInstance().flush()
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Back steps through the page history before leaving the screen without a result.
        if (webView.canGoBack()) webView.goBack() else finish()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /** Скрывает на странице элементы `.back-root` и `.backrow`. */
        private const val HIDE_BACK_JS =
            "(function(){var s=document.createElement('style');" +
                "s.textContent='.back-root,.backrow{display:none !important;}';" +
                "(document.head||document.documentElement).appendChild(s);})();"
    }
}
