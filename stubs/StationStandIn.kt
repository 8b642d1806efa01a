/*
 * Stand-in for the two servers the app talks to and that can't be had here: the station server
 * (GET /poolstyle?serial=N, a station's live page) and the station portal (/login, /lk,
 * /adddevice, /dropdevice). One small HTTP server on 127.0.0.1; its stations and accounts are
 * state loaded from stubs/stations.txt (or another file given to it), every page is rendered from
 * that state, and login, link, unlink and logout change it. The app's two address settings
 * (system properties station.url and portal.url) point at [url].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StationStandIn(dataFile: File = File("stubs/stations.txt")) {

    class Station(val serial: String, val code: String, val format: String, val name: String, val readings: MutableMap<String, String>) {
        /** Time of the last data: the load time less the data file's age. */
        var lastDataMs = System.currentTimeMillis() - (readings["age"]?.toLong() ?: 0L) * 1000
        fun on(key: String) = readings[key] == "on"
        val alarm get() = readings["alarm"] == "yes"
        fun value(key: String) = readings[key].orEmpty()
    }

    class Account(val email: String, val password: String, val serials: MutableList<String>)

    val stations = LinkedHashMap<String, Station>()
    val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, Account>()
    private var server: HttpServer? = null

    init {
        for (line in dataFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val f = line.split("|")
            when (f[0]) {
                "station" -> stations[f[1]] = Station(f[1], f[2], f[3], f[4],
                    f[5].split(" ").filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }.toMutableMap())
                "account" -> accounts += Account(f[1], f[2], f[3].split(" ").filter { it.isNotBlank() }.toMutableList())
            }
        }
    }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StationStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val query = form(ex.requestURI.rawQuery)
        val form = if (post) form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.substringAfter("sid=")
        val account = sessions[sid]
        when {
            path == "/poolstyle" -> stations[query["serial"]]?.let { send(ex, 200, stationPage(it)) }
                ?: send(ex, 404, page("Нет станции", "Станция не найдена"))
            path == "/login" && post -> {
                val acc = accounts.firstOrNull { it.email == form["EMail"] && it.password == form["Password"] }
                    ?: return send(ex, 200, loginPage("Неверный e-mail или пароль"))
                val newSid = UUID.randomUUID().toString()
                sessions[newSid] = acc
                ex.responseHeaders.add("Set-Cookie", "sid=$newSid; Path=/")
                redirect(ex, "/lk")
            }
            path == "/login" -> send(ex, 200, loginPage(null))
            path !in listOf("/lk", "/adddevice", "/dropdevice") -> send(ex, 404, page("Нет страницы", ""))
            account == null -> redirect(ex, "/login")
            path == "/lk" && post && "Exit" in form -> {
                sessions.remove(sid)
                redirect(ex, "/login")
            }
            path == "/lk" -> send(ex, 200, accountPage(account))
            path == "/adddevice" && post -> {
                val st = stations[form["SerialNo"]?.trim()]
                if (st == null || st.code != form["StationCode"]?.trim()) {
                    return send(ex, 200, page("Добавление станции", "<div class=\"wrongdata\">Неверный серийный номер или код станции</div>"))
                }
                if (st.serial !in account.serials) account.serials += st.serial
                redirect(ex, "/lk")
            }
            path == "/dropdevice" && post -> {
                if (form["confirm"] == "yes") account.serials.remove(form["serialno"])
                redirect(ex, "/lk")
            }
            path == "/dropdevice" -> {
                val serial = esc(query["serialno"].orEmpty())
                send(ex, 200, page("Отвязка станции", "<p>Отвязать станцию $serial?</p>" +
                    "<form method=\"post\" action=\"/dropdevice\"><input type=\"hidden\" name=\"serialno\" value=\"$serial\">" +
                    "<button type=\"submit\" name=\"confirm\" value=\"yes\">Да, отвязать</button>" +
                    "<button type=\"submit\" name=\"confirm\" value=\"no\">Нет, назад</button></form>"))
            }
            else -> send(ex, 404, page("Нет страницы", ""))
        }
    }

    // ---------------- Station pages, one markup per format ----------------

    private fun stationPage(st: Station): String = page(esc(st.name), when (st.format) {
        "new" -> "<div>Фильтрация: <span id=\"regPu\">${onOff(st.on("filter"))}</span></div>" +
            "<div>Нагрев 1: <span id=\"stHea\">${onOff(st.on("heat"))}</span></div>" +
            "<div>Нагрев 2: <span id=\"stHe2\">ВЫКЛ</span></div>" +
            "<div>Температура: <span id=\"temCu\">${st.value("temp")}</span></div>" +
            "<div>Сухой ход: <span id=\"alDry\">${if (st.alarm) "ДА" else "НЕТ"}</span></div>" +
            "<div>Перегруз: <span id=\"alOvl\">НЕТ</span></div>" +
            "<div class=\"alarm-mode\" style=\"display:none\">Авария</div>" +
            "<div>Данные получены ${ago(st)} назад</div>"
        "pcu" -> "<table class=\"pcutable\">" +
            pcuRow("Статус фильтрации", onOff(st.on("filter"))) + pcuRow("Статус нагрева", onOff(st.on("heat"))) +
            pcuRow("Температура Текущая", "${st.value("temp")} °C") +
            pcuRow("Авария Сухой насос", if (st.alarm) "Да" else "нет") + pcuRow("Авария Перегруз", "нет") +
            "</table><div class=\"modbuserror\" style=\"display:none\">Нет связи с контроллером</div>" +
            "<script>var updated = new Date(${st.lastDataMs});</script>"
        else -> "<div id=\"tempValue\">${st.value("temp")}</div>" +
            "<div class=\"widget\"><div class=\"label\">Скорость потока</div>\n<div class=\"big\">${st.value("flow")}</div></div>" +
            "<h3>Хлорирование</h3>\n<div class=\"reg\">${if (st.value("chlor") == "redox") "Redox" else "Насос"}</div>" +
            "<div class=\"alarm reveal\"${if (st.alarm) "" else " style=\"display:none\""}>Авария</div>" +
            "<script>var gaugeData = [" + listOf("Ph" to "ph", "Rx" to "rx", "Cl" to "cl")
                .joinToString(",") { (n, k) -> "{name:'$n', val:num(\"${st.value(k)}\")}" } +
            "];\nvar points = [[new Date(${st.lastDataMs}), 0]];</script>"
    })

    private fun pcuRow(label: String, value: String) = "<tr><td>$label</td><td><b>$value</b></td></tr>"

    private fun onOff(on: Boolean) = if (on) "ВКЛ" else "ВЫКЛ"

    private fun ago(st: Station): String {
        val s = ((System.currentTimeMillis() - st.lastDataMs) / 1000).coerceAtLeast(0)
        return "${s / 86400}д ${s % 86400 / 3600}час ${s % 3600 / 60}мин ${s % 60}сек"
    }

    // ---------------- Portal pages ----------------

    private fun loginPage(message: String?) = page("Вход",
        (message?.let { "<div class=\"wrongdata\">$it</div>" } ?: "") +
            "<form method=\"post\" action=\"/login\"><input type=\"email\" name=\"EMail\">" +
            "<input type=\"password\" name=\"Password\"><button type=\"submit\">Войти</button></form>")

    private fun accountPage(account: Account): String {
        val rows = account.serials.mapNotNull { stations[it] }.mapIndexed { i, st ->
            val pcu = st.format == "pcu"
            val cells = listOf("${i + 1}", "<a href=\"/device${if (pcu) "pcu" else ""}?serialno=${st.serial}\">${st.serial}</a>",
                esc(st.name), st.value("ph"), st.value("rx"), st.value("cl"), if (st.alarm) "●" else "",
                st.value("temp"), st.value("flow"), ago(st), st.value("status")).map { it.ifEmpty { "—" } }
            cells.joinToString("", "<tr>", "</tr>") { "<td>$it</td>" }
        }
        return page("Личный кабинет", "<table class=\"tabledevices\"><tr><th>№</th><th>Серийный</th><th>Название</th>" +
            "<th>pH</th><th>Rx</th><th>Cl</th><th>Авария</th><th>T</th><th>Поток</th><th>Данные</th><th>Статус</th></tr>" +
            rows.joinToString("\n") + "</table>")
    }

    // ---------------- HTTP ----------------

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>\n$body\n</body></html>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun redirect(ex: HttpExchange, location: String) {
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(302, -1)
    }

    private fun send(ex: HttpExchange, code: Int, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
