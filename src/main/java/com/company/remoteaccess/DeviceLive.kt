package com.company.remoteaccess

/**
 * filter and heat are nullable, so "not reported" stays distinct from false.
 */
data class DeviceLive(
    val ph: String?,
    val rx: String?,
    val cl: String?,
    val lastDataMs: Long,
    val hasAlarm: Boolean = false,
    val temp: String? = null,
    val isPcu: Boolean = false,
    val filter: Boolean? = null,
    val heat: Boolean? = null,
    val flow: String? = null,     // Fluxo
    // Estacao tem cloro? true por padrao
    val showCl: Boolean = true,
    // Tempo ligado: string pronta
    val uptime: String? = null,
    // Последняя ячейка таблицы кабинета (статус станции); страница станции его не даёт.
    val status: String? = null
)
