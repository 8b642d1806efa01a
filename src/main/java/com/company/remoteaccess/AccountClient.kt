/*
 * Talks to a web account portal by fetching and posting its HTML pages, using the cookies held in
 * the WebView CookieManager, and turns the device table into StationRow values. Every network call
 * goes through request, which makes one HTTP exchange without automatic redirects and writes any
 * Set-Cookie headers back to CookieManager. get wraps request to follow header, script and
 * meta-refresh redirects by hand and flags any jump to /login. fetchStations is the shared check:
 * addStation and dropStation act first, then re-read the list to judge success. Parsing is
 * regex-based, and confirmForm with completeFields rebuilds the confirmation form that a drop
 * request returns.
 */
package com.company.remoteaccess

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Работа с личным кабинетом сайта через HTML-страницы:
 * /lk, /adddevice, /dropdevice?serialno.
 * Сессия — куки WebView (CookieManager), без логина и пароля.
 */
object AccountClient {
    /** Адрес кабинета: системное свойство `portal.url`, по умолчанию https://pool-portal.example. */
    val BASE_URL: String get() = System.getProperty("portal.url") ?: "https://pool-portal.example"
    /**
     * Re-parsed from BASE_URL on every access, so a changed portal.url property applies at once.
     * It is used as a plain substring test to keep redirects on the portal and to strip the host
     * from row links.
     */
    val HOST: String get() = URL(BASE_URL).host
    const val LK_PATH = "/lk"
    const val PATH_DEVICE = "/device"
    const val PATH_DEVICE_PCU = "/devicepcu"

    val LOGIN_URL: String get() = "$BASE_URL/login"
    /**
     * Presence of this text means the station table was rendered. fetchStations treats its absence
     * as no session, dropStation treats it as a confirmation page, and parseStations starts
     * scanning from it.
     */
    private const val TABLE_MARK = "tabledevices"

    // User-Agent запросов; можно заменить, например, на User-Agent WebView.
    private const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0.0.0 Mobile Safari/537.36 AquaPortalApp"

    /**
     * Volatile, so a value assigned on one thread is seen by requests running on another.
     */
    @Volatile
    var userAgent: String = DEFAULT_USER_AGENT

    /**
     * Only checks that some cookie exists for BASE_URL, without contacting the server. Any
     * CookieManager failure yields false.
     */
    fun hasSession(): Boolean = try {
        val cookie = CookieManager.getInstance().getCookie(BASE_URL)
        !cookie.isNullOrBlank()
    } catch (_: Exception) {
        false
    }

    /**
     * Removes every cookie in the WebView store, not only the portal's, and then flushes the store
     * to persistent storage. Failures are swallowed.
     */
    fun clearSession() {
        try {
            CookieManager.getInstance().apply {
                removeAllCookies(null)
                flush()
            }
        } catch (_: Exception) {}
    }

    fun dropUrl(serial: String): String = "$BASE_URL/dropdevice?serialno=${enc(serial)}"

    /** Список привязанных станций и их данных. */
    fun fetchStations(): AccountResult<List<StationRow>> {
        // The order of checks matters: a failed request is an Error, and a login redirect, login
        // page or entry page counts as NotLoggedIn even if the status is 5xx. A 5xx or blank body
        // is an Error, and a page without the table is NotLoggedIn.
        val r = get("$BASE_URL$LK_PATH") ?: return AccountResult.Error()
        if (r.toLogin || isLoginPage(r.body) || isEntryPage(r.body)) return AccountResult.NotLoggedIn
        if (r.code >= 500) return AccountResult.Error("HTTP ${r.code}")
        if (r.body.isBlank()) return AccountResult.Error("Пустой ответ кабинета")
        if (!r.body.contains(TABLE_MARK)) return AccountResult.NotLoggedIn
        return AccountResult.Ok(parseStations(r.body))
    }

    /** Привязка насоса по серийному и коду. Успех — по появлению серийного в списке. */
    fun addStation(serial: String, code: String): AccountResult<Unit> {
        val r = request(
            urlStr = "$BASE_URL/adddevice",
            method = "POST",
            form = mapOf(
                "SerialNo" to serial,
                "StationCode" to code,
                "adddevice" to "",
            ),
            referer = "$BASE_URL/adddevice",
        ) ?: return AccountResult.Error()
        if (r.toLogin || isLoginPage(r.body)) return AccountResult.NotLoggedIn
        // Read from the POST response before the list is refetched, so the server's own text can
        // explain a failed attachment.
        val message = extractMessage(r.body)
        // Success is judged only by the refreshed list: Ok when a row with the same serial
        // appears, otherwise Error with the server message, which may be null. If the refetch
        // fails, the POST message is preferred over the refetch message.
        return when (val after = fetchStations()) {
            is AccountResult.Ok -> if (after.value.any { it.station.serial == serial })
                AccountResult.Ok(Unit)
            else AccountResult.Error(message)
            is AccountResult.Error -> AccountResult.Error(message ?: after.message)
            AccountResult.NotLoggedIn -> AccountResult.NotLoggedIn
        }
    }

    /**
     * Отвязка. На сервере после GET /dropdevice появляется подтверждение
     * («да / нет») — его подтверждаем и проверяем по списку, что станции нет.
     */
    fun dropStation(serial: String): AccountResult<Boolean> {
        val r = get(dropUrl(serial), referer = "$BASE_URL$LK_PATH")
            ?: return AccountResult.Error()
        if (r.toLogin || isLoginPage(r.body)) return AccountResult.NotLoggedIn
        // If the response already shows the table, nothing is submitted. Otherwise the first
        // matching confirmation form is completed and sent, and its response is ignored, since the
        // check below decides the result.
        if (!r.body.contains(TABLE_MARK)) {
            confirmForm(r.body, r.url)?.let { spec ->
                submit(completeFields(spec, r.body, serial), r.url)
            }
        }
        // Ok(true) when the serial is gone from the list; Ok(false) when it is still listed.
        return when (val after = fetchStations()) {
            is AccountResult.Ok -> AccountResult.Ok(after.value.none { it.station.serial == serial })
            AccountResult.NotLoggedIn -> AccountResult.NotLoggedIn
            is AccountResult.Error -> AccountResult.Error(after.message)
        }
    }

    /**
     * Posts the Exit field to /lk and ignores the outcome. Local cookies are left as they are;
     * clearSession removes them separately.
     */
    fun logout() {
        request("$BASE_URL$LK_PATH", "POST", mapOf("Exit" to "Выйти"), null)
    }

    // ---------------- Разбор страниц ----------------

    private class Response(
        val code: Int,
        val location: String?,
        val body: String,
        val url: String,
        val isHtml: Boolean = true,
    ) {
        /** true при редиректе на /login. */
        var toLogin: Boolean = false
    }

    /**
     * action is an absolute URL, method is uppercase, and fields keep document order because
     * confirmForm fills a LinkedHashMap.
     */
    data class FormSpec(val action: String, val method: String, val fields: Map<String, String>)

    /**
     * Accepts double-quoted, single-quoted or unquoted values and returns the first non-empty
     * group. An explicitly empty value gives "", while a missing attribute gives null.
     */
    private fun attr(tag: String, name: String): String? =
        Regex("\\b$name\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
            .find(tag)?.let { m ->
                var v = m.groupValues[1]
                if (v.isEmpty()) v = m.groupValues[2]
                if (v.isEmpty()) v = m.groupValues[3]
                v
            }

    // Только однозначные подтверждения.
    // Отмена — по словам отрицания; короткие «да/ок» — отдельно, по границе слова.
    private val YES_WORDS =
        listOf("отвяз", "удал", "подтвер", "yes", "confirm", "drop", "delete", "remove")
    private val NO_WORDS = listOf("назад", "отмен", "cancel", "back", "закры")
    /**
     * Short words count only when bounded by non-letters or the string ends, so "ok" inside "book"
     * does not match, while "да, отвязать" does.
     */
    private val YES_SHORT = Regex("(^|[^а-яa-z])(да|ok)([^а-яa-z]|$)")

    private fun isYes(label: String): Boolean {
        val s = label.lowercase()
        return YES_WORDS.any { it in s } || YES_SHORT.containsMatchIn(s)
    }

    private fun isNo(label: String): Boolean {
        val s = label.lowercase()
        return NO_WORDS.any { it in s }
    }

    /**
     * Форма-подтверждение со страницы ответа на /dropdevice: первая форма, у которой
     * выбранная кнопка отправки не является отменой и либо явно подтверждает,
     * либо в форме есть поле серийника.
     */
    internal fun confirmForm(html: String, pageUrl: String): FormSpec? {
        // Forms are tried in page order, and the first one that passes both checks below is
        // returned.
        for (formMatch in FORM.findAll(html)) {
            val tag = formMatch.groupValues[1]
            val body = formMatch.groupValues[2]
            val fields = LinkedHashMap<String, String>()
            var hasData = false    // поле серийника — не просто пара кнопок
            var submit: Pair<String, String>? = null
            var submitLabel = ""
            // Inputs without a name are skipped. The type defaults to text, and values are
            // entity-decoded before use.
            INPUT.findAll(body).forEach { m ->
                val input = m.value
                val name = attr(input, "name") ?: return@forEach
                val type = attr(input, "type")?.lowercase() ?: "text"
                val value = decode(attr(input, "value") ?: "")
                if (name.contains("serial", true)) hasData = true
                when (type) {
                    "submit", "image" -> if (submit == null || (isYes(value) && !isYes(submitLabel))) {
                        submit = name to value; submitLabel = value
                    }
                    "button", "reset" -> Unit
                    "radio", "checkbox" -> if (Regex("\\bchecked\\b", RegexOption.IGNORE_CASE).containsMatchIn(input))
                        // Only checked boxes and radios are sent, with an empty value replaced by
                        // "on".
                        fields[name] = value.ifEmpty { "on" }
                    else -> fields[name] = value
                }
            }
            BUTTON.findAll(body).forEach { m ->
                val battr = m.groupValues[1]
                // A button without a type attribute counts as a submit button.
                if ((attr(battr, "type") ?: "submit").lowercase() != "submit") return@forEach
                // The label joins the inner text and the value attribute, so either can carry the
                // confirming or cancelling word.
                val label = (text(m.groupValues[2]) + " " + (attr(battr, "value") ?: "")).trim()
                if (isNo(label) && !isYes(label)) return@forEach
                if (submit == null || (isYes(label) && !isYes(submitLabel))) {
                    submit = attr(battr, "name").orEmpty() to decode(attr(battr, "value").orEmpty())
                    submitLabel = label
                }
            }
            // Отмену пропускаем; без явного подтверждения форма годится только с полем серийника.
            if (isNo(submitLabel) && !isYes(submitLabel)) continue
            // Example: a form whose only button is labelled "Отправить" is kept if it has a
            // SerialNo input, and skipped without one.
            if (!isYes(submitLabel) && !hasData) continue
            // A nameless submit adds no field, matching what a browser sends.
            submit?.let { if (it.first.isNotEmpty()) fields[it.first] = it.second }
            // The method defaults to GET. An empty action resolves to the page URL without its
            // fragment.
            val method = (attr(tag, "method") ?: "get").uppercase()
            val action = resolve(pageUrl, decode(attr(tag, "action") ?: ""))
            return FormSpec(action, method, fields)
        }
        return null
    }

    // Присваивания значения из скриптов страницы: document.querySelector('#id').value = 'v'
    // и document.getElementById('id').value = 'v'.
    private val SCRIPT_VALUE = Regex(
        "(?:querySelector\\(\\s*[\"']#([\\w-]+)[\"']\\s*\\)" +
            "|getElementById\\(\\s*[\"']([\\w-]+)[\"']\\s*\\))" +
            "\\.value\\s*=\\s*[\"']?([^\"';\\n<]+)[\"']?"
    )

    /**
     * Maps element id to the assigned value. When an id is assigned more than once, the later
     * assignment wins.
     */
    private fun scriptValues(html: String): Map<String, String> {
        val out = HashMap<String, String>()
        SCRIPT_VALUE.findAll(html).forEach { m ->
            val id = m.groupValues[1].ifEmpty { m.groupValues[2] }
            out[id] = m.groupValues[3].trim()
        }
        return out
    }

    /**
     * Подставить в пустые поля формы значения, которые страница проставляет скриптом:
     * значение по id контрола кладётся в поле с его name. Пустые поля с «serial»
     * в имени заполняются серийником.
     */
    internal fun completeFields(form: FormSpec, html: String, serial: String): FormSpec {
        // Only fields already in the form and still empty are filled; no new keys are added.
        // Inputs are taken from the whole page, not just the form, and must carry both id and
        // name.
        val fields = LinkedHashMap(form.fields)
        val scripted = scriptValues(html)
        INPUT.findAll(html).forEach { m ->
            val id = attr(m.value, "id") ?: return@forEach
            val name = attr(m.value, "name") ?: return@forEach
            val v = scripted[id] ?: return@forEach
            if (fields.containsKey(name) && fields[name].isNullOrEmpty()) fields[name] = v
        }
        // Runs after the script values, so a value set by the page takes precedence over the
        // serial.
        fields.keys.toList().forEach { k ->
            if (k.contains("serial", true) && fields[k].isNullOrEmpty()) fields[k] = serial
        }
        return form.copy(fields = fields)
    }

    /**
     * A relative reference is resolved against the page URL; if URL parsing fails, the base is
     * returned unchanged.
     */
    private fun resolve(base: String, rel: String): String {
        if (rel.isBlank()) return base.substringBefore('#')
        return try {
            URL(URL(base), rel).toString()
        } catch (_: Exception) {
            base
        }
    }

    /**
     * For GET the fields are appended as an encoded query, using "&" when the action already has
     * "?". The response is discarded either way.
     */
    private fun submit(form: FormSpec, referer: String) {
        if (form.method == "GET") {
            val qs = form.fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
            val url = if (qs.isEmpty()) form.action
                else form.action + (if ('?' in form.action) "&" else "?") + qs
            get(url, referer)
        } else {
            request(form.action, "POST", form.fields, referer)
        }
    }

    /**
     * The patterns match non-greedily, so nested forms or buttons are not supported. ROW and CELL
     * are case-sensitive and match lowercase tags only, and LINK needs a double-quoted href.
     */
    private val FORM = Regex("<form\\b([^>]*)>(.*?)</form>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    private val INPUT = Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val BUTTON = Regex("<button\\b([^>]*)>(.*?)</button>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    private val ROW = Regex("<tr\\b[^>]*>(.*?)</tr>", RegexOption.DOT_MATCHES_ALL)
    private val CELL = Regex("<td\\b[^>]*>(.*?)</td>", RegexOption.DOT_MATCHES_ALL)
    private val LINK = Regex("<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    private val TAG = Regex("<[^>]+>")
    private val AGO_UNIT = Regex("(\\d+)\\s*([\u0434\u0447\u043c\u0441c\u0414\u0427\u041c\u0421C])")
    /**
     * Only the first message block is used.
     */
    private val MSG = Regex(
        "class=\"(?:wrongdata|simplemsg|msg)\"[^>]*>(.*?)</div>",
        RegexOption.DOT_MATCHES_ALL,
    )

    // JS- или meta-refresh-редирект в теле обычного HTML-ответа.
    private val JS_REDIRECT = Regex(
        "(?:window\\.)?location(?:\\.href)?\\s*=\\s*[\"']([^\"'+]+)[\"']\\s*;" +
            "|location\\.replace\\(\\s*[\"']([^\"']+)[\"']\\s*\\)" +
            "|http-equiv=[\"']?refresh[\"']?[^>]*content=[\"'][^\"']*url=([^\"'>\\s]+)",
        RegexOption.IGNORE_CASE,
    )

    /** Список станций из таблицы кабинета. */
    fun parseStations(html: String): List<StationRow> {
        // Scanning starts at the table marker when it is present.
        val start = html.indexOf(TABLE_MARK)
        val scope = if (start >= 0) html.substring(start) else html
        val out = ArrayList<StationRow>()
        for (row in ROW.findAll(scope)) {
            val cells = CELL.findAll(row.groupValues[1]).map { it.groupValues[1] }.toList()
            // Header rows built from th cells yield no td cells and are dropped by this size
            // check.
            if (cells.size < 11) continue
            val link = LINK.find(cells[1]) ?: continue
            // Only digits are kept from the link text, e.g. "№ 12-345" becomes "12345".
            val serial = text(link.groupValues[2]).filter { it.isDigit() }
            if (serial.isEmpty()) continue
            var path = decode(link.groupValues[1]).substringBefore('?').substringAfter(HOST)
            if (!path.startsWith("/")) path = "/$path"
            val pcu = path.contains("pcu", ignoreCase = true)
            val name = text(cells[2])
            // A row counts as online when its cell holds the dot character or a "blink" marker.
            val online = cells[6].contains("●") || cells[6].contains("blink")
            val live = DeviceLive(
                value(cells[3]),
                value(cells[4]),
                value(cells[5]),
                agoToMs(value(cells[9])),
                online,
                PoolFetcher.validTemp(value(cells[7])),
                pcu,
                flow = flowValue(value(cells[8])),
                status = value(cells[10]),
            )
            out.add(StationRow(AccountStation(serial, name, pcu, path), live))
        }
        return out
    }

    /** JS/meta redirect target из маленького HTML-ответа; null ‑ обычная страница. */
    internal fun jsRedirectTarget(html: String): String? {
        // Responses longer than 20,000 characters are never treated as redirects.
        if (html.isEmpty() || html.length > 20_000) return null
        // Страницы с формами, таблицей станций или полем логина редиректом не считаем.
        if (Regex("<form\\b|$TABLE_MARK|name=\"EMail\"", RegexOption.IGNORE_CASE).containsMatchIn(html)) {
            return null
        }
        if (html.contains("<title>PoolStyle · Вход</title>")) return null
        val m = JS_REDIRECT.find(html) ?: return null
        // Returns whichever of the three alternatives actually captured a target.
        return m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
    }

    private fun value(cellHtml: String): String? {
        val t = text(cellHtml)
        // Cells that are empty or contain only hyphens or dashes, such as "--", become null.
        return if (t.isEmpty() || t.all { it == '-' || it == '—' || it == '–' }) null else t
    }

    /**
     * Tags are replaced by spaces so that words from adjacent elements do not merge; entities are
     * decoded and whitespace runs collapsed.
     */
    private fun text(html: String): String =
        decode(TAG.replace(html, " ")).replace(Regex("\\s+"), " ").trim()

    private fun decode(s: String): String {
        var r = s.replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&apos;", "'")
        // Decimal numeric entities become their characters; an unparsable number leaves the entity
        // as it is.
        r = Regex("&#(\\d+);").replace(r) { m ->
            m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
        }
        return r
    }

    private fun flowValue(v: String?): String? {
        if (v == null) return null
        val norm = v.replace(',', '.')
        val d = norm.toDoubleOrNull() ?: return null
        if (d == 0.0) return null
        // "12,0" becomes "12", while "3,5" becomes "3.5". Zero and non-numeric text both give
        // null.
        return if (d % 1.0 == 0.0) d.toLong().toString() else norm
    }

    /** «1д 6ч 50м 6с» / «5ч 20м 15с» → epoch мс блока данных. 0 если не распознано. */
    fun agoToMs(v: String?): Long {
        if (v == null) return 0L
        var total = 0L
        // Only the three named letters are scaled; any other matched unit letter counts as
        // seconds.
        AGO_UNIT.findAll(v).forEach { m ->
            var n = m.groupValues[1].toLongOrNull() ?: return@forEach
            when (m.groupValues[2].lowercase()) {
                "д" -> n *= 86_400
                "ч" -> n *= 3_600
                "м" -> n *= 60
            }
            total += n
        }
        // Example: "1д 6ч 50м 6с" gives 86400 + 21600 + 3000 + 6 = 111006 s, so the result is the
        // current time minus 111006000 ms.
        if (total <= 0) return 0L
        return System.currentTimeMillis() - total * 1000
    }

    /**
     * Matches exact-case, double-quoted name attributes only.
     */
    private fun isLoginPage(html: String): Boolean =
        html.contains("name=\"EMail\"") || html.contains("name=\"Password\"")

    private fun isEntryPage(html: String): Boolean =
        html.contains("location.href='/poolstyle?serial=") ||
            html.contains("<title>PoolStyle · Вход</title>")

    /** Текст сообщения сервера на странице; null, если его нет. */
    private fun extractMessage(html: String): String? {
        val m = MSG.find(html) ?: return null
        return text(m.groupValues[1]).takeIf { it.isNotEmpty() }
    }

    // ---------------- HTTP ----------------

    /** GET следом редиректов (куки в самом GET могут обновиться — поэтому редиректы
     *  идём руками, а не автоматом URLConnection’а). Чужой хост — возвращаем как есть. */
    private fun get(urlStr: String, referer: String? = null): Response? {
        // Gives up after six hops and returns null, which callers report as an Error.
        var url = urlStr
        var ref = referer
        repeat(6) {
            val r = request(url, "GET", null, ref) ?: return null
            var next = r.location
            // A 3xx Location header is followed first. Only non-redirect HTML responses below 300
            // are searched for script or meta redirects; 4xx and 5xx responses are returned as
            // they are.
            if ((r.code !in 300..399 || next == null) && r.code < 300 && r.isHtml) {
                next = jsRedirectTarget(r.body)
            }
            if (next == null) return r
            val absolute = try {
                URL(URL(url), next).toString()
            } catch (_: Exception) {
                return r
            }
            // The next hop's Referer is set to the URL it is about to request.
            ref = absolute
            // A target off the portal host is not followed. A target containing "/login" marks the
            // current response as a login redirect.
            if (HOST !in absolute) return r
            if ("/login" in absolute) {
                r.toLogin = true
                return r
            }
            url = absolute
        }
        return null
    }

    /** Один HTTP(S)-запрос; при form != null тело — форма; без редиректов. */
    private fun request(urlStr: String, method: String, form: Map<String, String>?, referer: String?): Response? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                // Connecting and reading each time out after 15 seconds.
                connectTimeout = 15_000
                readTimeout = 15_000
                requestMethod = method
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", userAgent)
                if (referer != null) setRequestProperty("Referer", referer)
                setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
                setRequestProperty("Accept-Language", "ru,en;q=0.8")
                // Cookies come from CookieManager for this exact URL, so the WebView session is
                // reused.
                cookieHeader(urlStr)?.let { setRequestProperty("Cookie", it) }
                if (form != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    outputStream.use {
                        it.write(form.entries
                            .joinToString("&") { e -> "${enc(e.key)}=${enc(e.value)}" }
                            .toByteArray(Charsets.UTF_8))
                    }
                }
            }
            // Reading the status code sends the request.
            val code = conn.responseCode
            // Cookies are stored before the body is read, so cookies set on error responses are
            // kept too.
            storeCookies(urlStr, conn)
            // Codes of 400 and above are read from the error stream; a missing stream gives an
            // empty body.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val contentType = conn.getHeaderField("Content-Type") ?: ""
            val response = Response(
                code = code,
                location = conn.getHeaderField("Location"),
                body = body,
                url = urlStr,
                isHtml = contentType.isEmpty() || contentType.contains("text/html", ignoreCase = true),
            )
            if (code in 300..399 && response.location?.contains("/login") == true) {
                response.toLogin = true
            }
            response
        } catch (_: Exception) {
            // Any failure, such as a timeout, malformed URL or I/O error, becomes null.
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun cookieHeader(url: String): String? =
        try {
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    private fun storeCookies(url: String, conn: HttpURLConnection) {
        try {
            val cm = CookieManager.getInstance()
            var changed = false
            // The null header key belongs to the status line. Each Set-Cookie value is stored
            // separately, and the store is flushed only when something was set.
            conn.headerFields.forEach { (key, values) ->
                if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                    values.forEach {
                        cm.setCookie(url, it)
                        changed = true
                    }
                }
            }
            if (changed) cm.flush()
        } catch (_: Exception) {
            // ошибки CookieManager игнорируются
        }
    }

    /**
     * Form-encodes the text, then replaces "+" with "%20". A literal plus is already "%2B", so "a
     * b+c" becomes "a%20b%2Bc".
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
