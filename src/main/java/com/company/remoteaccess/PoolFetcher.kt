package com.company.remoteaccess

import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/** Считывает онлайн-показания прибора бассейна по серийному номеру. */
object PoolFetcher {

    /** Адрес сервера станций: системное свойство `station.url`, по умолчанию http://203.0.113.10. */
    val BASE_URL: String get() = System.getProperty("station.url") ?: "http://203.0.113.10"
    const val DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
    /**
     * Ten or more digits, so short numbers passed to other Date calls are not taken as timestamps.
     */
    private val DATE_PATTERN = Pattern.compile("new Date\\((\\d{10,})\\)")

    /** Страница прибора на сервере станций; её же открывает [WebViewActivity]. */
    fun pageUrl(serial: String) = "$BASE_URL/poolstyle?serial=$serial"

    /** Скачать страницу прибора с серийным номером [serial] → [DeviceLive], либо null, если данных нет. */
    fun fetch(serial: String): DeviceLive? {
        val html = download(pageUrl(serial)) ?: return null

        // Время последнего измерения — метки `new Date(ms)` в графике (мс эпохи). Если меток нет,
        // берём текстовое «N дн N час(а) N мин N сек(а) назад».
        var dataTime = extractLastDataMs(html)
        // Zero means no timestamp was found; the emptiness checks below also treat zero as "no
        // time".
        if (dataTime == 0L) dataTime = extractAgoMs(html)

        // Форматы страницы:
        //  • старый: параметры name:'Ph', график gaugeData, тревоги alarm reveal;
        //  • новый: поля id="regPu" / id="temCu", тревоги alDry / alOvl / alarm-mode;
        //  • PCU: таблица .pcu с полями «Статус фильтрации/нагрева» (ВКЛ/ВЫКЛ), тревога modbuserror.
        // Если ни один новый формат не распознан, страница разбирается как старая.
        val isOld = html.contains("gaugeData") || html.contains("name:'Ph'")
        // The old format wins when its markers are present, even if new-format ids also appear on
        // the page.
        val isNew = !isOld && (html.contains("id=\"regPu\"") || html.contains("id=\"temCu\""))
        // PCU is tried only when neither the old nor the new markers matched; anything else falls
        // through to the old parser.
        val isPcu = !isOld && !isNew && (html.contains("Статус фильтрации") || html.contains("Статус нагрева") || html.contains("pcutable"))

        return if (isNew) {
            val filter = onOffBool(byId(html, "regPu"))
            val heat = onOffBool(byId(html, "stHea"))
            val heat2 = onOffBool(byId(html, "stHe2"))
            // Нагрев: вкл, если включён любой из двух нагревателей; выкл, если хоть один выключен.
            val heater = when {
                // True is checked first, so one heater on and the other off gives true; both
                // unreadable gives null.
                heat == true || heat2 == true -> true
                heat == false || heat2 == false -> false
                else -> null
            }
            val temp = validTemp(byId(html, "temCu"))
            val alarm = newPcuAlarm(html)
            // A page yields null only when no field and no time could be read; a single readable
            // value is enough for a result.
            if (filter == null && heater == null && temp == null && dataTime == 0L) return null
            DeviceLive(
                ph = null, rx = null, cl = null,
                lastDataMs = dataTime,
                temp = temp,
                hasAlarm = alarm, isPcu = true,
                filter = filter, heat = heater)
        } else if (isPcu) {
            val filterOn = pcuBool(html, "Статус фильтрации")
            val heatOn = pcuBool(html, "Статус нагрева")
            val temp = validTemp(pcuValue(html, "Температура Текущая"))
            val alarm = pcuAlarm(html)
            if (filterOn == null && heatOn == null && temp == null && dataTime == 0L) return null
            DeviceLive(
                ph = null, rx = null, cl = null,
                lastDataMs = dataTime,
                isPcu = true,
                filter = filterOn,
                heat = heatOn,
                temp = temp,
                hasAlarm = alarm)
        } else {
            val ph = extractParam(html, "Ph")
            val rx = extractParam(html, "Rx")
            val cl = extractParam(html, "Cl")
            val temp = extractTemp(html)
            val flow = extractFlow(html)
            val alarm = detectAlarm(html)
            val chlorOk = !chlorByRedox(html)
            if (ph == null && rx == null && cl == null && temp == null && flow == null && dataTime == 0L) return null
            DeviceLive(
                ph = ph,
                rx = rx,
                cl = cl,
                lastDataMs = dataTime,
                hasAlarm = alarm,
                temp = temp,
                isPcu = false,
                flow = flow,
                showCl = chlorOk)
        }
    }

    private fun download(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", DESKTOP_USER_AGENT)
            // Codes 300–399 also pass, and the body of such a response is parsed like a page.
            if (conn.responseCode !in 200..399) { conn.disconnect(); return null }
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            html
        } catch (e: Exception) {
            // Ordinary failures such as a timeout or a bad URL become null; other throwables are
            // rethrown after the disconnect.
            conn?.disconnect(); null
        } catch (e: Throwable) {
            conn?.disconnect(); throw e
        }
    }

    private fun extractParam(html: String, name: String): String? {
        // The name is quoted so it matches literally; an empty or blank val gives null.
        val m = Pattern.compile("name:'${Pattern.quote(name)}',\\s*val:num\\(\"([^\"]*)\"\\)").matcher(html)
        if (!m.find()) return null
        return m.group(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun extractTemp(html: String): String? {
        val m = Pattern.compile("id=\"tempValue\"[^>]*>([^<]*)<").matcher(html)
        if (!m.find()) return null
        return validTemp(m.group(1))
    }

    /** Режим блока хлорирования содержит «Redox».
     *  Блок выглядит: <h3>Хлорирование</h3> … <div class="reg">Redox</div>. */
    private fun chlorByRedox(html: String): Boolean {
        val m = Pattern.compile("Хлорирование</h3>\\s*<div class=\"reg\">([^<]*)</div>", Pattern.DOTALL).matcher(html)
        if (!m.find()) return false
        val reg = m.group(1) ?: return false
        return reg.contains("redox", ignoreCase = true)
    }

    /** Виджет «Скорость потока»: "3." → "3", "1,8" → "1.8", "0" / нет значения → null. */
    private fun extractFlow(html: String): String? {
        val m = Pattern.compile("Скорость потока</div>\\s*<div class=\"big[^\"]*\">\\s*([\\d.,]+)", Pattern.DOTALL).matcher(html)
        if (!m.find()) return null
        val raw = m.group(1)?.replace(',', '.') ?: return null
        val v = raw.toDoubleOrNull() ?: return null
        if (v == 0.0) return null
        // Whole numbers lose the fraction, so "3.0" gives "3"; other values keep their text, so
        // "1.8" stays "1.8".
        return if (v % 1.0 == 0.0) v.toLong().toString() else raw
    }

    /** Авария активна: есть блок alarm reveal без display:none. */
    private fun detectAlarm(html: String): Boolean {
        val m = Pattern.compile("<div\\s+class=\"alarm reveal\"([^>]*)>").matcher(html)
        while (m.find()) {
            val attrs = m.group(1) ?: ""
            // One visible block among several is enough to raise the alarm.
            if (!attrs.contains("display:none")) return true
        }
        return false
    }

    /** Значение поля таблицы .pcu по подписи в первом <td>. */
    private fun pcuValue(html: String, label: String): String? {
        // The non-greedy gap takes the first <b> after the label cell.
        val m = Pattern.compile("<td>\\s*${Pattern.quote(label)}\\s*</td>\\s*<td>.*?<b>\\s*([^<]*?)\\s*</b>", Pattern.DOTALL).matcher(html)
        if (!m.find()) return null
        return m.group(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Значение поля PCU: "ВКЛ" → true, "ВЫКЛ" → false, иное / нет значения → null. */
    private fun pcuBool(html: String, label: String): Boolean? =
        when (pcuValue(html, label)?.trim()?.uppercase()) {
            "ВКЛ" -> true
            "ВЫКЛ" -> false
            else -> null
        }

    /** Значение «нет» или его отсутствие — ошибки нет; любое другое значение — тревога. */
    private fun pcuAlarmActive(v: String?): Boolean {
        val s = v?.trim()?.lowercase() ?: return false
        // The check ignores case, so any other text, for example "Да", counts as an alarm.
        return s != "нет"
    }

    /** Общая тревога PCU: активная авария «Сухой насос» / «Перегруз» ИЛИ видимый блок modbuserror. */
    private fun pcuAlarm(html: String): Boolean {
        if (pcuAlarmActive(pcuValue(html, "Авария Сухой насос"))) return true
        if (pcuAlarmActive(pcuValue(html, "Авария Перегруз"))) return true
        val m = Pattern.compile("class=\"modbuserror[^\"]*\"([^>]*)>").matcher(html)
        // Only the first modbuserror element is checked.
        if (m.find()) {
            val attrs = m.group(1)
            if (!(attrs ?: "").contains("display:none")) return true
        }
        return false
    }

    /** Значение элемента по id: id="regPu">ВКЛ< → "ВКЛ". */
    private fun byId(html: String, id: String): String? {
        val m = Pattern.compile("id=\"${Pattern.quote(id)}\"[^>]*>\\s*([^<]*?)\\s*<", Pattern.DOTALL).matcher(html)
        if (!m.find()) return null
        return m.group(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun onOffBool(v: String?): Boolean? = when (v?.trim()?.uppercase()) {
        "ВКЛ" -> true
        "ВЫКЛ" -> false
        else -> null
    }

    /** Тревога нового формата: поля alDry (сухой насос) и alOvl (перегруз) со значением «ДА»,
     *  либо видимый (без display:none) блок alarm-mode. */
    private fun newPcuAlarm(html: String): Boolean {
        if (newPcuAlarmYes(byId(html, "alDry"))) return true   // сухой насос
        if (newPcuAlarmYes(byId(html, "alOvl"))) return true   // перегруз
        val m = Pattern.compile("class=\"alarm-mode[^\"]*\"([^>]*)>").matcher(html)
        // Every alarm-mode element is checked; one visible element is enough.
        while (m.find()) { if (!(m.group(1) ?: "").contains("display:none")) return true }
        return false
    }

    /** Поле тревоги: содержит «ДА» → тревога; иначе / нет значения → нет. */
    private fun newPcuAlarmYes(v: String?): Boolean = v?.trim()?.uppercase()?.contains("ДА") == true

    /** Первое число из [raw] (запятая заменяется точкой), если оно в диапазоне 1…100; иначе null. */
    internal fun validTemp(raw: String?): String? {
        if (raw == null) return null
        // Only the first number counts: "26,5 °C" gives "26.5", and "-3" gives null because it is
        // below 1.
        val m = Pattern.compile("-?\\d+(?:[.,]\\d+)?").matcher(raw)
        if (!m.find()) return null
        val token = m.group() ?: return null
        val v = token.replace(',', '.').toDoubleOrNull() ?: return null
        // Both bounds are inclusive, so 1 and 100 are accepted.
        if (v < 1.0 || v > 100.0) return null
        return token.replace(',', '.')
    }

    /** Время последнего измерения — максимальная метка `new Date(ms)` в графике (мс эпохи), либо 0. */
    private fun extractLastDataMs(html: String): Long {
        var best = 0L
        val m = DATE_PATTERN.matcher(html)
        while (m.find()) {
            // Digit runs too long for a Long are skipped.
            val v = m.group(1)?.toLongOrNull() ?: continue
            if (v > best) best = v
        }
        return best
    }

    /**
     * Текстовое время последнего измерения: строка вида «2д 1час 0мин 40сек назад».
     * Возвращает момент «сейчас − этот возраст» (мс эпохи), либо 0.
     */
    private fun extractAgoMs(html: String): Long {
        // секунды обозначаются кириллической \u0441 или латинской c; единицы бывают и словами (дн, час(а), мин, сек(а))
        val mt = Pattern.compile("([0-9дчм\u0441cанеикДЧМС\\s]{1,40}?)\\s*назад").matcher(html)
        // Only the first "назад" phrase on the page is used.
        if (!mt.find()) return 0L
        val s = mt.group(1) ?: return 0L
        // For example, "2д 1час 0мин 40сек" gives 2·86400 + 3600 + 0 + 40 = 176 440 s. The result
        // is the current time minus 176 440 000 ms.
        val sec = extractAgoUnit(s, "д") * 86400 +
                extractAgoUnit(s, "ч") * 3600 +
                extractAgoUnit(s, "м") * 60 +
                extractAgoUnit(s, "[\u0441c]")
        // An age of zero is returned as 0, the same value as no match.
        if (sec <= 0) return 0L
        return System.currentTimeMillis() - sec * 1000
    }

    private fun extractAgoUnit(s: String, unit: String): Long {
        val m = Pattern.compile("(\\d+)\\s*$unit").matcher(s)
        // A missing unit adds 0.
        return if (m.find()) m.group(1)?.toLongOrNull() ?: 0 else 0
    }
}
