package com.company.remoteaccess

/**
 * Станция из списка кабинета.
 *
 * pagePath — путь страницы станции на сайте.
 */
data class AccountStation(
    val serial: String,
    val name: String,
    val isPcu: Boolean,
    val pagePath: String,
) {
    /** Адрес страницы станции — можно открыть в браузере. */
    val pageUrl: String get() = "${AccountClient.BASE_URL}$pagePath?serialno=${AccountClient.enc(serial)}"
    /** Отображаемое имя (если на сайте не задано — показываем sn). */
    val displayName: String get() = name.ifBlank { serial }

    /**
     * Uses displayName, so a station with a blank name is listed under its serial.
     */
    fun asDevice() = Device(displayName, serial)
}
